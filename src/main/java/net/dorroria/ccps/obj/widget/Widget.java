package net.dorroria.ccps.obj.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnRotate;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

/**
 * A logical base class for a widget - these represent the various simple or complex components traditionally associated with windowed applications.
 */
public abstract class Widget extends Component implements Renderable {
	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * The current actions loaded for this widget.
	 */
	public List<Action> actions;

	/**
	 * Used for actions added by script
	 */
	private List<Action> addedActions;

	public static enum ActionType { OnSubmit }

	private Boolean isFocusable = true;

	protected boolean isOnLoadExecuted = false;

	public boolean isDynamic = false;

	/**
	 * The list of rendered, cloned, Widgets from the template
	 */
	List<Widget> dynamicWidgets = null;

	/**
	 * List of RefWidget for dynamic Widgets.  Holds the inner widgets.
	 */
	private List<RefWidget> template;

	/**
	 * Data of one dynamic widget instance
	 */
	private Object dynamicData = null;

	/**
	 * Data collection for the dynamic widgets; one set of template clones is made per item
	 */
	private Collection<Object> dynamicTemplateData = null;

	/**
	 * A Boolean script that determines if the component is displayed
	 */
	private CacheableScript displayCondition;

	/**
	 * OnLoad action run before the dynamic widgets are built.
	 */
	private OnLoad dynamicOnLoad;

	/**
	 * Parent Renderable which can be null
	 */
	protected Renderable parent;

	public Widget() {
		this.actions = new ArrayList<Action>();
	}

	public final List<Action> getActions() {
		return this.actions;
	}

	/**
	 * Only the first action of exactly this class is considered; subclasses do not match. If that
	 * action is not available for this widget, null is returned even when a later one would be.
	 */
	public final <T extends Action> T findAction(Class<T> actionType) {
		T foundAction = null;
		for(Action action : actions) {
			if (action.getClass() == actionType) {
				T candidate = (T) action;
				if (candidate.isAvailable(this)) {
					foundAction = candidate;
				}
				break;
			}
		}
		return foundAction;

	}

	public final void execAction(Class<? extends Action> actionType) {
		Action foundAction = findAction(actionType);
		if (foundAction != null) {
			ScriptRunner.runScript( foundAction.getScript(),
					this, foundAction.isAsynchronous());
		}
	}

	/**
	 * Evaluates the display condition.
	 * @return true if there is no condition or it returns null, otherwise the condition's result
	 */
	public Boolean shouldDisplay() {
		Boolean result = true;
		if (this.displayCondition != null) {
			// A null result is logged and treated as true.
			Object objectResult = ScriptRunner.runReturnableScript(this.displayCondition, this);
			if (objectResult ==  null) {
				LOG.warn(Widget.class, "Display condition returned null: " + this.displayCondition);
			}  else {
				result = BooleanUtils.getObjectAsBoolean(objectResult);
			}
		}
		return result;
	}

	public final void setDisplayCondition(String lua) {
		if (lua != null) {
			this.displayCondition = new CacheableScript(lua);
		} else {
			this.displayCondition = null;
		}
	}

	/**
	 * Return the dynamic data associated with this Widget. This data is useful in populating the widget.
	 * @return the data in the dynamic data field, or null if the data doesn't exist
	 */
	@ScriptCallable
	public Object getDynamicData() {
		return dynamicData;
	}

	/**
	 * Set the dynamic data of this Widget. This dynamic data represents a data element in a dynamic display's Widget. @see
	 * {@link Widget#getDynamicData()}
	 * @param data dynamic data element to set on this Widget
	 */
	@ScriptCallable
	public void setDynamicData(Object data) {
		this.dynamicData = data;
	}

	public final boolean isDynamic() {
		return this.isDynamic;
	}

	public final void setDynamic() {
		this.isDynamic = true;
	}

	public final void setTemplate(List<RefWidget> template) {
		this.template = template;
	}

	/**
	 * Return the dynamic data collection associated with this Widget. This data is looped over to create
	 * a list of dynamic widgets.
	 * @return the data collection of the dynamic container, or null if the data doesn't exist
	 */
	@ScriptCallable
	public Collection<Object> getDynamicTemplateData() {
		return dynamicTemplateData;
	}

	/**
	 * Set the dynamic data collection of this dynamic container widget. Each template widget is cloned
	 * for every data object and given that object as its dynamic data. @see {@link Widget#getDynamicTemplateData()}
	 * @param data dynamic data collection to set on this Widget
	 */
	@ScriptCallable
	public void setDynamicTemplateData(Collection<Object> data) {		
		this.dynamicTemplateData = data;
	}

	public final void setDynamicOnLoad(OnLoad dynamicOnLoad) {
		this.dynamicOnLoad = dynamicOnLoad;
	}

	public final Renderable getParent() {
		return this.parent ;
	}

	public final void setParent(Renderable newParent) {
		this.parent = newParent;
	}

	@ScriptCallable
	public void addAction(String actionType, String script, boolean isAsynchronous) {
		// Throws IllegalArgumentException for a name not in ActionType.
		ActionType actionTypeEnum = ActionType.valueOf(actionType);

		Action newAction = null;
		switch(actionTypeEnum) {
		case OnSubmit:
			newAction = new OnSubmit();
			break;
		}
		if (newAction != null) {
			newAction.setScript(new CacheableScript(script));
			newAction.setAsynchronous(isAsynchronous);
			if (addedActions == null) {
				addedActions = new ArrayList<Action>();
			}
			// Script-added actions are held apart and only joined to actions by
			// handleOnLoadAction.
			addedActions.add(newAction);
		}
	}

	public final void handleOnLoadAction(RenderState state) {
		if (this.actions != null) {
			for (Action action : this.actions) {
				if (action instanceof OnLoad) {					
					// OnLoad runs on every render except a SAME render after it has already run.
					// OnRotate runs on every call.
					if (!(state.equals(RenderState.SAME) && isOnLoadExecuted)) {
						isOnLoadExecuted = true;
						ScriptRunner.runScript(action.getScript(),this, action.isAsynchronous());	
					}
				} else if (action instanceof OnRotate) {
					ScriptRunner.runScript(action.getScript(), this, action.isAsynchronous());
				}
			}
			// Appended after the loop, so this pass does not see the script-added actions.
			if (addedActions != null && addedActions.size() > 0) {
				this.actions.addAll(addedActions);
				addedActions.clear();
			}
		}
	}

	//whenever a rendered widget is dynamic, its template should be set
	public final List<Widget> handleDynamic(RenderState state) {		
		//dynamic is true (will always re-render)
		if ((this.isDynamic &&  !state.equals(RenderState.SAME)) || !isOnLoadExecuted) {
			isOnLoadExecuted = true;
			if (this.dynamicOnLoad != null){
				if (this.dynamicOnLoad.getScript() != null) {
					// Runs before cloning, so this script can set dynamicTemplateData.
					ScriptRunner.runScript(this.dynamicOnLoad.getScript(),this, this.dynamicOnLoad.isAsynchronous());
				}
			}
			//clone the template widgets once per dynamic data item
			if (this.dynamicTemplateData != null) {	
				// For n items and t templates the list holds n*t clones in item order; for
				// example, 3 items and 2 templates give 6 widgets. A null collection leaves the
				// previous list in place.
				this.dynamicWidgets = new ArrayList<Widget>(this.dynamicTemplateData.size());
				for (Object dynamicDataItem : this.dynamicTemplateData) {
					try {
						if (this.template != null) {
							for (RefWidget tmplWidget : this.template) {
								Widget clonedItem = (Widget) tmplWidget.getWidget().clone();
								clonedItem.setDynamicData(dynamicDataItem);
								this.dynamicWidgets.add(clonedItem);
							}
						}
					} catch (CloneNotSupportedException exception) {
						LOG.errorShowAlert(Widget.class, "Could not clone widget: ", exception);
					}
				}
			}
		}
		return this.dynamicWidgets;
	}

	@Override
	@ScriptCallable
	public void reload() {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// NEW makes OnLoad run again even if it has already run.
				handleOnLoadAction(RenderState.NEW);
				reloadWidget(); 
			}
		});
	}

	protected abstract void reloadWidget();

	/**
	 * Actions and dynamicOnLoad are cloned, and an action that fails to clone is logged and left
	 * out. displayCondition and template are shared with the source.
	 */
	public final void clonePopulate(Widget targetWidget) {
		targetWidget.setId(this.id, true);
		targetWidget.styleClass = this.styleClass;

		if (this.actions != null) {
			List<Action> clonedActions = new ArrayList<Action>();
			for(Action action : this.actions) {
				try {
					Action clonedAction = (Action) action.clone();
					clonedActions.add(clonedAction);										
				} catch (CloneNotSupportedException e) {
					LOG.errorShowAlert(Widget.class, "Failed to clone action:", e);
				}
			}
			targetWidget.actions = clonedActions;

		}
		targetWidget.setDynamicData(this.dynamicData);
		targetWidget.displayCondition = this.displayCondition;
		targetWidget.isDynamic = this.isDynamic;
		if (this.dynamicOnLoad != null) {
			try {
				OnLoad clone = this.dynamicOnLoad.clone();
				targetWidget.dynamicOnLoad = clone;
			} catch (CloneNotSupportedException e) {
				LOG.errorShowAlert(Widget.class, "Failed to clone dynamicOnLoad:", e);
			}
		}
		targetWidget.setDynamicData(this.getDynamicData());
		targetWidget.template = this.template;
	}

	protected Style getSkinStyle() {
		// A skin style named after styleClass with the "-override" suffix takes precedence;
		// otherwise the style for the widget's class is used.
		return (AppContext.getCurrentSkin().getStyle(SkinStyles.fromString(this.styleClass + "-override")) != null ?
				AppContext.getCurrentSkin().getStyle(SkinStyles.fromString(this.styleClass + "-override")) : 
					AppContext.getCurrentSkin().getStyle(SkinStyles.fromClass(this.getClass())));
	}

	/**
	 * Exposes the protected clone to callers outside the class.
	 */
	public final Object cloneWidget() throws CloneNotSupportedException  {
		return this.clone();
	}

}
