/*
 * Declares an empty abstract type with no members or behaviour.
 */
package net.dorroria.ccps.geopackage.revisions;

public abstract class CustomChangeFileOps {}
