/*
 * Android renderer factory: plain screens get an AndroidScreenRenderer and tabbed screens an
 * AndroidTabbedScreenRenderer.
 */
package net.dorroria.ccps.obj.screen;

public final class AndroidScreenRendererFactory extends ScreenRendererFactory {

    @Override
    protected final ScreenRenderer _getScreenRenderer(Screen screen) {
        return new AndroidScreenRenderer(screen);
    }

    @Override
    protected final ScreenRenderer _getTabbedScreenRenderer(TabbedScreen tabbedScreen) {
        return new AndroidTabbedScreenRenderer(tabbedScreen);
    }
}
