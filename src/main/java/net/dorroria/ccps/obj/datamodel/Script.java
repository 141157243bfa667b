/*
 * Pairs an upgrade script with its schema version number, which runScripts compares and returns.
 */
package net.dorroria.ccps.obj.datamodel;

import net.dorroria.ccps.script.lua.CacheableScript;

public final class Script {

    public int version;
    public CacheableScript value;

}
