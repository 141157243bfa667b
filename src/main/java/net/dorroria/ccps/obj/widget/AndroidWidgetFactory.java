/*
 * Supplies the Android implementation for each widget kind WidgetFactory requests, creating a new
 * instance on every call, and shows toast messages on the current activity.
 */
package net.dorroria.ccps.obj.widget;

import android.content.Context;
import android.widget.Toast;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.obj.widget.buttonbar.AndroidButtonBar;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;

public final class AndroidWidgetFactory extends WidgetFactory
{
    @Override
    protected final Button _getButton()
    {
        return new AndroidButton();
    }

    @Override
    protected final AnimationWidget _getAnimationWidget()
    {
        return new AndroidAnimationWidget();
    }

    @Override
    protected final ButtonBar _getButtonBar()
    {
        return new AndroidButtonBar();
    }

    @Override
    protected final CheckBox _getCheckBox()
    {
        return new AndroidCheckBox();
    }

    @Override
    protected final ComboBox _getComboBox()
    {
        return new AndroidComboBox();
    }

    @Override
    protected final DateTimePicker _getDateTimePicker()
    {
        return new AndroidDateTimePicker();
    }

    @Override
    protected final ImageWidget _getImageWidget()
    {
        return new AndroidImageWidget();
    }

    @Override
    protected final Label _getLabel()
    {
        return new AndroidLabel();
    }

    @Override
    protected final Slider _getSlider()
    {
        return new AndroidSlider();
    }

    @Override protected final TextField _getTextField()
    {
        return new AndroidTextField();
    }

    /**
     * Uses the activity returned by ActivityRegistry as the context and shows a long toast, unlike
     * the short validation toasts.
     */
    @Override
    protected final void _toast(String msg)
    {
        Context context = ActivityRegistry.getCurrentInstance();

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override protected final Masker _getMasker()
    {
        return new AndroidMasker();
    }
}
