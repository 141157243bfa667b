/*
 * Holds a string whose getValue expands any braced inline scripts through Text, running them with
 * the given self.
 */
package net.dorroria.ccps.obj;

public final class Resource
{
    public String value;

    public Resource()
    { }

    public Resource(String value)
    {
        this.value = value;
    }

    public final String getValue(Object self)
    {
        return Text.getPossibleScriptStringValue(self, this.value);
    }
}
