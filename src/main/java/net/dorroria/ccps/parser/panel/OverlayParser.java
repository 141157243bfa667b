/*
 * Declares an empty, final class with no members in this package.
 */
package net.dorroria.ccps.parser.panel;

public final class OverlayParser {

}
