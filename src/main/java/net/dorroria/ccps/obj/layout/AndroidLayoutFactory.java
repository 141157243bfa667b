/*
 * Android factory that returns a new split-panel or single-panel layout on each call.
 */
package net.dorroria.ccps.obj.layout;

public final class AndroidLayoutFactory extends LayoutFactory {

    @Override
    protected final LeftRightSplitPanelLayout _getLeftRightSplitPanelLayout() {
        return new AndroidLeftRightSplitPanelLayout();
    }

    @Override
    protected final SinglePanelLayout _getSinglePanelLayout() {
        return new AndroidSinglePanelLayout();
    }

}
