package net.dorroria.ccps.parser.screen;

/**
 * Inherits handleScreenElement; TabbedScreenParser$1 uses it to parse each Tab.
 */
public final class TabParser extends ScreenParser {
}
