/*
 * Android split layout that shows a left and a right screen side by side in landscape and falls
 * back to a single panel in portrait. A nested single-panel layout mirrors the right screen id in
 * both directions. The split layout keeps the ids it last rendered so that each render can mark a
 * screen as SAME or NEW. Navigation history and the displayed screen id are updated alongside each
 * fragment swap.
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

public final class AndroidLeftRightSplitPanelLayout extends LeftRightSplitPanelLayout implements HasResourceId {

    /**
     * These are compared against the current ids in render; while null, the state is always NEW.
     */
    private String lastLeftScreenRenderedId = null;
    private String lastRightScreenRenderedId = null;
    /**
     * Set when a right id equal to the left id is rejected, so that the next render pushes the
     * stored right id back into the single panel.
     */
    private boolean singlePanelLayoutOutOfSync = false;

    public AndroidLeftRightSplitPanelLayout() {
        singlePanelLayout = new SpecialSinglePanelLayout(this);
    }

    private AndroidSinglePanelLayout singlePanelLayout;

    @Override
    public final void setRightScreenId(String rightScreenId) {
        setRightScreenId(rightScreenId, true);
    }

    /**
     * A right id equal to leftScreenId is refused. updateSingle is false when the single panel
     * itself calls back, which stops the two layouts from calling each other without end.
     */
    private void setRightScreenId(String rightScreenId, boolean updateSingle) {
        if(!rightScreenId.equals(leftScreenId)) {
            super.setRightScreenId(rightScreenId);
            if (updateSingle)
                this.singlePanelLayout.setScreenId(rightScreenId);
        } else
            singlePanelLayoutOutOfSync = true;
    }

    @Override
    public final Object render() {
        RenderState leftState, rightState;

        // For example, if "a" was rendered last and leftScreenId is still "a", the left screen is
        // marked SAME and otherwise NEW.
        if (this.lastLeftScreenRenderedId != null && this.lastLeftScreenRenderedId.equals(leftScreenId)) {
            leftState = RenderState.SAME;
        } else {
            leftState = RenderState.NEW;
        }

        if (this.lastRightScreenRenderedId != null && this.lastRightScreenRenderedId.equals(rightScreenId)) {
            rightState = RenderState.SAME;
        } else {
            rightState = RenderState.NEW;
        }

        // Cleared on each render; SpecialSinglePanelLayout may set it again during a portrait
        // changeScreen.
        NavigationHandler.getInstance().ignoreNextClear(false);
        if (this.singlePanelLayoutOutOfSync) {
            this.singlePanelLayoutOutOfSync = false;
            this.singlePanelLayout.setScreenId(rightScreenId);
        }
        
        if(Display.isOrientationLandscape()) {
            //replace the first half of the fragment container with the left screen
            AndroidLayoutHelper.replaceView(R.id.left, new ScreenFragment(leftScreenId, leftState), leftScreenId);
            lastLeftScreenRenderedId = leftScreenId;
            //replace the second half of the fragment container with the right screen
            final ScreenFragment rightScreenFragment = new ScreenFragment(rightScreenId, rightState);
            // Only the right fragment gets the after-render callback.
            rightScreenFragment.doAfterRender(afterRenderRunnable);
            AndroidLayoutHelper.replaceView(R.id.right, rightScreenFragment, rightScreenId);
            lastRightScreenRenderedId = rightScreenId;
            NavigationHandler.getInstance().setDisplayedScreenId(rightScreenId);
            // In landscape the left screen is already on view, so this removes the front history
            // entry that a portrait render pushes for it.
            NavigationHandler.getInstance().popHistoryFrontOfStack();
        }
        else {
            // In portrait only one panel is shown, so the left screen goes to the front of
            // history, where going back can reach it.
            NavigationHandler.getInstance().pushHistoryFrontOfStack(new HistoryItem(leftScreenId, HistoryItem.HistoryLocation.main));
            // Passing the last right id lets the single panel work out SAME or NEW against the
            // same screen.
            singlePanelLayout.lastScreenRenderedId = this.lastRightScreenRenderedId;
            singlePanelLayout.afterRenderRunnable = this.afterRenderRunnable;
            singlePanelLayout.render();
            lastRightScreenRenderedId = rightScreenId;
        }

        return null;
    }
    
    @Override
    public final void changeScreen(String screenToShowId, RenderState state, boolean changeLeftScreen) {
        if(Display.isOrientationLandscape()) {
            // Before a NEW screen replaces the right panel, the current right screen is saved to
            // history so that going back can return to it.
            if(changeLeftScreen && state.equals(RenderState.NEW)) {
                NavigationHandler.getInstance().pushHistory(new HistoryItem(rightScreenId, HistoryItem.HistoryLocation.main));
            }
            // If screenToShowId equals the left id, the right id stays unchanged and the current
            // right screen is placed again.
            setRightScreenId(screenToShowId, true);
            AndroidLayoutHelper.replaceView(R.id.right, new ScreenFragment(rightScreenId, state), rightScreenId);
            lastRightScreenRenderedId = rightScreenId;
            NavigationHandler.getInstance().setDisplayedScreenId(rightScreenId);
        }
        else {
            singlePanelLayout.changeScreen(screenToShowId, state, changeLeftScreen);
            // Recorded so that a later landscape render compares against what portrait last
            // showed.
            lastRightScreenRenderedId = screenToShowId;
        }
    }
    
    @Override
    public final void changeScreenAsContext(String newScreenId, RenderState renderState, boolean changeLeftScreen) {
        changeScreen(newScreenId, renderState, changeLeftScreen);
    }

    @Override
    public final int getLayoutResourceId() {
        // Both results depend on the orientation at the time of the call, so they can differ
        // between calls on the same layout.
        return Display.isOrientationLandscape() ? R.layout.split_panel_layout : R.layout.single_panel_layout;
    }

    @Override
    public final int getLayoutId() {
        return Display.isOrientationLandscape() ? R.id.right : R.id.singlePanel;
    }

    @Override
    public final void reload() {

        // Reload the right screen and the left screen...
        Fragment right = ActivityRegistry.getCurrentInstance().getFragmentManager().findFragmentByTag(rightScreenId);

        // Missing fragments, or ones that are not ScreenFragments, are skipped. The right screen
        // reloads before the left.
        if (null != right && right instanceof ScreenFragment) {
            ((ScreenFragment) right).reload();
        }

        Fragment left = ActivityRegistry.getCurrentInstance().getFragmentManager().findFragmentByTag(leftScreenId);

        if (null != left && left instanceof ScreenFragment) {
            ((ScreenFragment) left).reload();
        }
    }

    @Override
    public final boolean shouldDismiss() {

        // Ask the right screen's fragment whether it should be dismissed,
        // otherwise default to true.

        Fragment right = ActivityRegistry.getCurrentInstance().getFragmentManager().findFragmentByTag(rightScreenId);

        if (null != right && right instanceof ScreenFragment) {
            return ((ScreenFragment) right).shouldDismiss();
        }

        return true;
    }
    
    @Override
    public final String getLastRenderedScreenId() {
        return this.lastRightScreenRenderedId;
    }

    /**
     * Single panel used in portrait that copies its screen changes back into the enclosing split
     * layout.
     */
    final class SpecialSinglePanelLayout extends AndroidSinglePanelLayout {

        private AndroidLeftRightSplitPanelLayout splitLayout;
        
        public SpecialSinglePanelLayout(AndroidLeftRightSplitPanelLayout splitLayout) {
            this.splitLayout = splitLayout;
        }

        @Override
        public final void setScreenId(String screenId) {
            super.setScreenId(screenId);
            // Passing false keeps the split layout from calling setScreenId on this panel again.
            this.splitLayout.setRightScreenId(screenId, false);
        }

        @Override
        public final void changeScreen(String screenToShowId, RenderState state, boolean changeLeftScreen) {
            super.changeScreen(screenToShowId, state, changeLeftScreen);
            // The flag is set only when the screen now shown is the split layout's current right
            // screen.
            if(screenToShowId.equals(this.splitLayout.rightScreenId)) {
                NavigationHandler.getInstance().ignoreNextClear(true);
            }
        }

    }
    
}
