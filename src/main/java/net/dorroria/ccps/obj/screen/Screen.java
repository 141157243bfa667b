/*
 * Holds a screen's panel, button bar and dismiss behaviour, and hands all view work to the
 * renderer picked by ScreenRendererFactory when the screen is constructed. The button bar is
 * either set directly or resolved by component id from a Ref on first access and then cached.
 * Button-bar visibility is one static flag shared by all screens. Toggling it on one screen flips
 * that flag and updates only this screen's renderer; renderers read the flag when they add a bar.
 * The onDismiss action, when present, both decides shouldDismiss and is the script
 * runDismissScript runs.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Ref;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnDismiss;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ScriptRunner;

public class Screen extends ScreenType {

    /**
     * Width in pixels of a context screen, converted from 450 dips; hide slides a screen left by
     * this much.
     */
    public static final int CONTEXT_WIDTH = GraphicsFactory.convertDipsToPixels(450);

    private Panel panel;
    private ButtonBar buttonBar;
    private Ref buttonBarRef;
    /**
     * Static, so every screen shares one visibility state for its button bar.
     */
    private static boolean buttonBarVisibile = true;
    private boolean isContext = false;
    private ScreenRenderer screenRenderer;

    public Screen() {
        // The renderer is fixed at construction; getView, render, destroy, reloadWidget and hide
        // all delegate to it.
        screenRenderer = ScreenRendererFactory.getScreenRenderer(this);
    }

    @Override
    @ScriptCallable
    public boolean shouldDismiss() {
        // The onDismiss script decides only when it returns a Boolean. With no action, or a null
        // or non-Boolean result, the screen may be dismissed.
        Action onDismiss = findAction(OnDismiss.class);
        if (onDismiss != null) {
            Object returnObj = ScriptRunner.runScript(onDismiss.getScript(), this, onDismiss.isAsynchronous());
            if (returnObj != null && returnObj instanceof Boolean) {
                return (Boolean) returnObj;
            }
        }

        return true;
    }

    @Override
    public final void runDismissScript() {
        Action onDismiss = findAction(OnDismiss.class);
        if (onDismiss != null) {
            ScriptRunner.runScript(onDismiss.getScript(), this, onDismiss.isAsynchronous());
        }
    }

    public final Panel getPanel() {
        return panel;
    }

    public final void setPanel(Panel panel) {
        this.panel = panel;
    }

    public final ButtonBar getButtonBar() {
        // A successful lookup is cached in buttonBar; a lookup that yields null leaves the field
        // null, and the next call looks again.
        if (buttonBar == null && buttonBarRef != null) {
            buttonBar = (ButtonBar) Display.getComponent(buttonBarRef.id);
        }
        return buttonBar;
    }

    public final void setButtonBar(ButtonBar buttonBar) {
        this.buttonBar = buttonBar;
    }

    public final void setButtonBarRef(Ref buttonBarRef) {
        this.buttonBarRef = buttonBarRef;
    }

    public final void toggleButtonBar() {
        // Reads the field directly, so a bar that comes from buttonBarRef is toggled only after
        // getButtonBar has resolved it, and only once the bar has a view.
        if (this.buttonBar != null && this.buttonBar.getView() != null) {
            if (Screen.buttonBarVisibile) {
                setButtonBarVisible(false);
            } else {
                setButtonBarVisible(true);
            }
        }
    }

    /**
     * The shared flag is written before the renderer updates, so bars that any screen adds later
     * match the new state.
     */
    private void setButtonBarVisible(boolean visible) {
        Screen.buttonBarVisibile = visible;
        screenRenderer.setButtonBarVisible(visible);
    }

    public static boolean isButtonBarVisible() {
        return buttonBarVisibile;
    }

    @Override
    public Object getView() {
        return screenRenderer.getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return screenRenderer.render(styles, parentView, parent, renderState);
    }

    @Override
    public void destroy() {
        screenRenderer.destroy();
    }

    @Override
    protected void reloadWidget() {
        screenRenderer.reloadWidget();
    }

    @ScriptCallable
    public void hide() {
        screenRenderer.hide();
    }

}
