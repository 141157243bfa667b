/*
 * Holds a path string with a possibleScript flag, which both constructors set to true.
 */
package net.dorroria.ccps.obj;

public final class LocalPath
{
    public boolean possibleScript;
    public String value;

    public LocalPath()
    {
        this(null);
    }

    public LocalPath(String value)
    {
        this.possibleScript = true;
        this.value = value;
    }
}
