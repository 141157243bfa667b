/*
 * Base for text-field widgets that caches the field's text in value and talks to the platform view
 * through the abstract underscore hooks. getValue and the TextWatcher store new text only when it
 * passes every validator, keeping the cached copy otherwise, while setValue stores its text
 * directly and pushes it to the view on the UI thread. TextWatcher takes edits from the view and
 * runs the change script once editing has paused for 500 ms. Scripts get delegateParent instead of
 * this field when one is set.
 */
package net.dorroria.ccps.obj.widget;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * A text-field component.
 */
public abstract class TextField extends Widget {
	Text emptyHint = null;
	Integer lines = null;
	TextType textType = null;
	Text defaultValue = null;
	List<Validator> validators = null;
	/**
	 * Starts empty; getValue returns this cached copy whenever the view's text is null or fails
	 * validation.
	 */
	protected String value = "";
	Boolean editable = true;
	Boolean enabled = true;	
	boolean isCompact;
	protected OnChange onChangeAction = null;
	TextWatcher textWatcher = new TextWatcher();

	// Widget handed to scripts as this field, when set.
	private Widget delegateParent;

	public enum TextType { email, number, signed_number, password, phone, decimal, signed_decimal, search, url }

	@ScriptCallable
	public void setEmptyHint(Text emptyHint) {
		this.emptyHint = emptyHint;
	}

	public final void setLines(Integer lines) {
		this.lines = lines;
	}	

	public final void setCompact(boolean compact) {
		this.isCompact = compact;
	}

	public final void setTextType(TextType textType) {
		this.textType = textType;
	}

	public final void setDefaultValue(Text defaultValue)	{
		this.defaultValue = defaultValue;
	}

	@ScriptCallable
	public void setValue(final String value) {
		this.value = value;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// The script runs only when the view reports that the text actually changed, so
				// setting the same value twice fires it once.
				if (_setValue(value) && onChangeAction != null) {
					ScriptRunner.runScript(onChangeAction.getScript(), getSelf(), onChangeAction.isAsynchronous());
				}
			}
		});
	}

	@ScriptCallable
	public String getValue() {
		String value = _getValue();
		// Example: with a validator that rejects empty text, clearing the box makes getValue keep
		// returning the previous text.
		if (this.validate(value))
			this.value = value;
		return this.value;
	}

	@ScriptCallable
	public boolean isValid() {
		String value = _getValue();
		if (value != null) {
			//non-null value
			return this.validate(value);
		} else {
			//otherwise it's valid by default
			return true;
		}
	}

	protected abstract String _getValue();
	protected abstract void _setEditable(Boolean editable);
	protected abstract void _setEnabled(Boolean enabled);
	protected abstract boolean _setValue(String value); // returns true if the new value was different

	@ScriptCallable
	public abstract void animateTextFill();


	protected final boolean validate(String value) {
		// Null is invalid here, while any non-null value passes when there are no validators; the
		// first failing validator ends the loop.
		boolean success = false;
		//if no value, no point in continuing...
		if (value != null) {
			success = true;
			if (this.validators != null && this.validators.size() > 0) {
				for (Validator validator : this.validators) {
					if (!validator.validate(value).valid) {
						success = false;
						break;
					}
				}
			}
		}
		return success;
	}

	public final List<Validator> getValidators() {
		return this.validators;
	}

	public final void setValidators(List<Validator> validators) {
		this.validators = validators;
	}

	protected final void initValidators() {
		// Requires setValidators to have been called with a non-null list first.
		for (Validator validator : validators ) {
			validator.init(this);
		}
	}



	@ScriptCallable
	public void setIsEditable(Boolean isEditable) {
		setEditable(isEditable);
	}

	@ScriptCallable
	public void setEditable(Boolean isEditable) {
		this.editable = isEditable;
		_setEditable(isEditable);
	}	
	
	@ScriptCallable
	public void setEnabled(Boolean isEnabled) {
		this.enabled = isEnabled;
		_setEnabled(isEnabled);
	}	

	protected final Object getSelf() {
		return delegateParent != null ? delegateParent : this;
	}

	public final void setDelegateParent(Widget delegateParent) {
		this.delegateParent = delegateParent;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		TextField targetWidget = WidgetFactory.getTextField();
		super.clonePopulate(targetWidget);
		targetWidget.setEmptyHint(this.emptyHint);
		targetWidget.lines = this.lines;
		targetWidget.textType = this.textType;
		targetWidget.defaultValue = this.defaultValue;
		// The clone shares the same validator list object rather than a copy.
		targetWidget.validators = this.validators;
		// Going through setValue rather than the field also pushes the text into the new widget's
		// view on the UI thread.
		targetWidget.setValue(this.getValue());  // Need to do this to ensure the new widget has a value!
		targetWidget.setEditable(this.editable);
		targetWidget.setEnabled(this.enabled);
		targetWidget.isCompact = this.isCompact;
		return targetWidget;
	}

	final class TextWatcher {
		ScheduledExecutorService timer = null;
		ScheduledFuture<?> timerTask = null;
		Runnable runnable = null;

		public final void onChange(String newValue) {
			// Unchanged text is ignored, and invalid text is neither stored nor reported.
			if (TextField.this.value == null || !TextField.this.value.equals(newValue)) {
				if (TextField.this.validate(newValue)) {
					//update current value;
					//even if there is no onChangeAction supplied for this field
					TextField.this.value = newValue;

					if (TextField.this.onChangeAction != null) {
						// Cancelling the pending task restarts the 500 ms delay: typing a and then
						// ab within half a second cancels the first run, so the script runs once,
						// after ab.
						if (timerTask != null) {
							timerTask.cancel(true);
							timerTask = null;
						}

						// The single-thread scheduler is made lazily on the first change that has
						// a change action, and is reused afterwards.
						if (timer == null) {
							timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("EditText OnTextChanged Delay"));
						}

						if (!timer.isShutdown() && !timer.isTerminated()) {
							runnable = new Runnable() {
								@Override
								public final void run() {
									ScriptRunner.runScript(TextField.this.onChangeAction.getScript(), TextField.this.getSelf(), TextField.this.onChangeAction.isAsynchronous());
								}
							};
							timerTask = timer.schedule(runnable, 500, TimeUnit.MILLISECONDS);
						}
					}
				}
			}
		}
	}

	public final TextWatcher getTextWatcher() {
		return textWatcher;
	}
}
