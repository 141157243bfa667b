package net.dorroria.ccps.obj;

import java.util.ArrayList;

import net.dorroria.ccps.script.lua.CacheableScript;

public final class Function
{
    public String id;
    /**
     * Whether this function is synchronized. Defaults to false.
     */
    public boolean synchronizedFunc = false;
    public CacheableScript script;
    /**
     * Starts empty so names can be added directly; id and script stay null until set.
     */
    public ArrayList<String> names = new ArrayList<>();
}
