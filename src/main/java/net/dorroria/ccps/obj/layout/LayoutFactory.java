/*
 * Static access point to the platform's layout factory, which creates split-panel and single-panel
 * layouts.
 */
package net.dorroria.ccps.obj.layout;

public abstract class LayoutFactory {
	/**
	 * This must be set before either getter is called, because both dereference it without a
	 * check.
	 */
	public static LayoutFactory IMPL;
	
	public static LeftRightSplitPanelLayout getLeftRightSplitPanelLayout() {
		return IMPL._getLeftRightSplitPanelLayout();
	}
	
	protected abstract LeftRightSplitPanelLayout _getLeftRightSplitPanelLayout();
	
	public static SinglePanelLayout getSinglePanelLayout() {
		return IMPL._getSinglePanelLayout();
	}
	
	protected abstract SinglePanelLayout _getSinglePanelLayout();

}
