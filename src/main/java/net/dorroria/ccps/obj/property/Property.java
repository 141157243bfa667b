/*
 * Mutable pair of string fields, key and value, both null until assigned.
 */
package net.dorroria.ccps.obj.property;

public final class Property {

    public String key;
    public String value;

}
