/*
 * Shows screens in the single panel by putting a new ScreenFragment there, tagged with the screen
 * id. Both render() and changeScreen() go through showScreen. showScreen records the id as last
 * rendered, tells NavigationHandler which screen is displayed and attaches an after-render hook.
 * shouldDismiss and reload find the fragment again by that tag, so they act on the screen
 * showScreen last placed.
 */
package net.dorroria.ccps.obj.layout;

import android.app.Fragment;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.screen.AndroidScreenRenderer.ScreenFragment;
import net.dorroria.ccps.script.Display;

/**
 * Shows one screen at a time in the single panel; a NEW screen records the one it replaces in
 * history.
 */
public class AndroidSinglePanelLayout extends SinglePanelLayout implements HasResourceId {

    /**
     * Set by the split layout before it renders this one in portrait.
     */
    String lastScreenRenderedId = null;

    @Override
    public Object render() {
        // Rendering the id that was rendered last gives SAME. For example, the split layout sets
        // lastScreenRenderedId to "home" while screenId is still "home". Any other id, or no
        // earlier render, gives NEW.
        if (lastScreenRenderedId != null && lastScreenRenderedId.equals(screenId)) {
            showScreen(RenderState.SAME);
        } else {
            showScreen(RenderState.NEW);
        }
        return null;
    }

    private void showScreen(RenderState state) {
        // Recorded before the fragment is built, so the next render() compares against this id.
        lastScreenRenderedId = screenId;
        NavigationHandler.getInstance().setDisplayedScreenId(screenId);
        ScreenFragment fragment = new ScreenFragment(screenId, state);
        // Runs once the screen is attached; afterRenderRunnable may be set after render().
        fragment.doAfterRender(new Runnable() {
            @Override
            public void run() {
                Display.setRenderingScreenAsContextMenu();
                if (afterRenderRunnable != null) {
                    afterRenderRunnable.run();
                }
            }
        });
        AndroidLayoutHelper.replaceView(R.id.singlePanel, fragment, screenId);
    }

    @Override
    public void changeScreen(String newScreenId, RenderState renderState, boolean changeHistory) {
        // History is pushed only for NEW with changeHistory set and a screen already shown. SAME
        // and BACK replace the view without adding an entry, so going back does not push the
        // screen it leaves.
        if (changeHistory && renderState.equals(RenderState.NEW) && screenId != null) {
            NavigationHandler.getInstance().pushHistory(new HistoryItem(screenId, HistoryItem.HistoryLocation.main));
        }
        setScreenId(newScreenId);
        showScreen(renderState);
    }

    @Override
    public void changeScreenAsContext(String newScreenId, RenderState renderState, boolean changeHistory) {
        changeScreen(newScreenId, renderState, changeHistory);
    }

    @Override
    public boolean shouldDismiss() {
        // showScreen used screenId as the fragment tag. If no ScreenFragment has that tag,
        // dismissing is allowed.
        Fragment fragment = ActivityRegistry.getCurrentInstance().getFragmentManager().findFragmentByTag(screenId);
        if (fragment instanceof ScreenFragment) {
            return ((ScreenFragment) fragment).shouldDismiss();
        }
        return true;
    }

    @Override
    public void reload() {
        // With no ScreenFragment under that tag, nothing is reloaded.
        Fragment fragment = ActivityRegistry.getCurrentInstance().getFragmentManager().findFragmentByTag(screenId);
        if (fragment instanceof ScreenFragment) {
            ((ScreenFragment) fragment).reload();
        }
    }

    @Override
    public String getLastRenderedScreenId() {
        return lastScreenRenderedId;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.single_panel_layout;
    }

    @Override
    public int getLayoutId() {
        return R.id.singlePanel;
    }
}
