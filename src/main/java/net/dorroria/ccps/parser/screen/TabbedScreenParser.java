package net.dorroria.ccps.parser.screen;

/**
 * Inherits handleScreenTypeElement unchanged.
 */
public final class TabbedScreenParser extends ScreenTypeParser {
}
