/*
 * Base widget for screens that holds state scripts can reach: the title text and its style class,
 * an optional title bar and an associated menu id. It offers two independent back-button hooks, a
 * script function name and a BackButtonAction callback, and leaves the dismissal decision and the
 * dismiss script to subclasses.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.function.Functions;

public abstract class ScreenType extends Widget {
	public interface BackButtonAction {
		public void backButtonPressed();
	}

	private String backButtonOverrideFunction = null;
	
	@ScriptCallable
	public void setBackButtonOverrideFunction(String functionName) {
		backButtonOverrideFunction = functionName;
	}
	
	public final boolean hasBackButtonOverride() {
		return backButtonOverrideFunction != null;
	}
	
	/**
	 * Callers should check hasBackButtonOverride first, since the stored function name stays null
	 * until a script sets it.
	 */
	public final void callBackButtonOverride() {
		Functions.callFunction(backButtonOverrideFunction);
	}
	
	private String associatedMenuId;
	public final String getAssociatedMenuId() {
		return associatedMenuId;
	}
	public final void setAssociatedMenuId(String menuId) {
		associatedMenuId = menuId;
	}

	private Text title;
	@ScriptCallable
	public Text getTitle() {
		return title;
	}
	public final void setTitle(Text title) {
		this.title = title;
	}
	@ScriptCallable
	public void setTitleString(String text) {
		// Builds a new Text holding the string in the default locale and swaps it in. A Text
		// returned earlier by getTitle keeps its old value.
		Text title = new Text();
		title.setValueInDefaultLocal(text);
		this.title = title;
	}

	private String titleStyleClass;
	public final String getTitleStyleClass() {
		return titleStyleClass;
	}
	public final void setTitleStyleClass(String titleStyleClass) {
		this.titleStyleClass = titleStyleClass;
	}

	private TitleBar titleBar;

	public abstract void runDismissScript();

	public final void setTitleBar(TitleBar titleBar) {
		this.titleBar = titleBar;
	}

	public final TitleBar getTitleBar() {
		return titleBar;
	}
	
	/**
	 * Protected so subclasses can reset it directly, as Tab does in its constructor.
	 */
	protected BackButtonAction backButtonAction;
	public final void setBackButtonAction(BackButtonAction action) {
		backButtonAction = action;
	}
	public final BackButtonAction getBackButtonAction() {
		return backButtonAction;
	}
	
	public abstract boolean shouldDismiss();
}
