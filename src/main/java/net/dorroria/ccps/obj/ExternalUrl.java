/*
 * Holds a URL string with a possibleScript flag; the no-argument and one-argument constructors set
 * that flag to true.
 */
package net.dorroria.ccps.obj;

public final class ExternalUrl
{
    public boolean possibleScript;
    public String value;

    public ExternalUrl()
    {
        this(null);
    }

    public ExternalUrl(String value)
    {
        this(value, true);
    }

    public ExternalUrl(String value, boolean possibleScript)
    {
        this.possibleScript = possibleScript;
        this.value = value;
    }
}
