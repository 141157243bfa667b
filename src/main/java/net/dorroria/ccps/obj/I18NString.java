/*
 * Pairs a language key with a value, which Text.addI18NString stores under that key.
 */
package net.dorroria.ccps.obj;

public final class I18NString
{
    public String language;
    public String value;
}
