package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;

/**
 * A slider component - allows integer-valued numeric input within a range via a slider input.
 * 'default' determines the initial value of the slider, 'increment' the amount by which it should progress,
 * and the 'min' and 'max' fields determine the range.
 */
public abstract class Slider extends Widget {
	Integer min;
	protected Integer value;
	Integer max, increment, defaultVal;

	public final void setMin(Integer min) {
		this.min=min;
	}

	public final void setMax(Integer max) {
		this.max=max;
	}

	public final void setIncrement(Integer increment) {
		this.increment=increment;
	}

	public final void setDefaultVal(Integer defaultVal) {
		this.defaultVal=defaultVal;
	}

	@ScriptCallable
	public void setValue(Integer value) {
		this.value = value;
	}

	@ScriptCallable
	public Integer getValue() {
		// A null from the view keeps the last stored value, so a value from setValue is returned
		// until the view reports one.
		Integer value = _getValue();
		if (value != null)
			this.value = value;
		return this.value;
	}

	protected abstract Integer _getValue();
}
