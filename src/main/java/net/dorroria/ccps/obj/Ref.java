/*
 * Holds a single id string, which the constructor sets.
 */
package net.dorroria.ccps.obj;

public final class Ref
{
    public String id;

    public Ref(String id)
    {
        this.id = id;
    }
}
