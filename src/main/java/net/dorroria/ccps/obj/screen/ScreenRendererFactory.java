/*
 * Static entry point that hands screen renderer creation to the platform implementation held in
 * IMPL. IMPL must be assigned before either getter runs, or the call throws a
 * NullPointerException.
 */
package net.dorroria.ccps.obj.screen;

public abstract class ScreenRendererFactory {
	public static ScreenRendererFactory IMPL;

	public static ScreenRenderer getScreenRenderer(Screen screen) {
		return IMPL._getScreenRenderer(screen);
	}
	
	public static ScreenRenderer getTabbedScreenRenderer(TabbedScreen screen) {
		return IMPL._getTabbedScreenRenderer(screen);
	}
	
	protected abstract ScreenRenderer _getScreenRenderer(Screen screen);
	protected abstract ScreenRenderer _getTabbedScreenRenderer(TabbedScreen screen);
}
