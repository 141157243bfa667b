/*
 * Immutable holder for the source string of a single import.
 */
package net.dorroria.ccps.obj.imports;

public final class Import {

    public Import(String src) {
        this.src = src;
    }

    public final String src;

}
