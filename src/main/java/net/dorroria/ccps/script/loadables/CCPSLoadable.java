package net.dorroria.ccps.script.loadables;

/**
 * Marks a class whose script-callable methods scripts may call by its simple name.
 */
public interface CCPSLoadable {
}
