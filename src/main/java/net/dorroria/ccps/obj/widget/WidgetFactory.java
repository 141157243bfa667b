/*
 * Static accessors hand out widget objects by forwarding each call to the matching protected
 * factory method on the instance stored in IMPL, so a platform subclass supplies the concrete
 * widgets. IMPL has to be assigned before the first accessor call, because every accessor
 * dereferences it directly.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;

/**
 * WidgetFactory is the provider of Widget objects. Classes
 * representing GUI widgets are instantiated through the WidgetFactory, which
 * delegates to the platform-specific implementation held in IMPL.
 * 
 */
public abstract class WidgetFactory {

	/**
	 * Shared and reassignable; each static accessor reads it on every call, so replacing it
	 * redirects all later calls.
	 */
	public static WidgetFactory IMPL;

	protected abstract AnimationWidget _getAnimationWidget();
	
	protected abstract Button _getButton();

	protected abstract ButtonBar _getButtonBar();

	protected abstract CheckBox _getCheckBox();

	protected abstract ComboBox _getComboBox();
	
	protected abstract DateTimePicker _getDateTimePicker();

	protected abstract ImageWidget _getImageWidget();

	protected abstract Label _getLabel();
	
	protected abstract Slider _getSlider();

	protected abstract TextField _getTextField();
	
	protected abstract Masker _getMasker();
	
	/**
	 * Has no static accessor here; ToastRunnable reaches it through IMPL to show its stored text.
	 */
	protected abstract void _toast(String string);

	public static AnimationWidget getAnimationWidget() {
		return IMPL._getAnimationWidget();
	}
	
	public static Button getButton() {
		return IMPL._getButton();
	}

	public static ButtonBar getButtonBar() {
		return IMPL._getButtonBar();
	}

	public static CheckBox getCheckBox() {
		return IMPL._getCheckBox();
	}

	public static ComboBox getComboBox() {
		return IMPL._getComboBox();
	}
	
	public static DateTimePicker getDateTimePicker() {
		return IMPL._getDateTimePicker();
	}

	public static ImageWidget getImageWidget() {
		return IMPL._getImageWidget();
	}

	public static Label getLabel() {
		return IMPL._getLabel();
	}
	
	public static Slider getSlider() {
		return IMPL._getSlider();
	}

	public static TextField getTextField() {
		return IMPL._getTextField();
	}
	
	public static Masker getMasker() {
		return IMPL._getMasker();
	}
}
