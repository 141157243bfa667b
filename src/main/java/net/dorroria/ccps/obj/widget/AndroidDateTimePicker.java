/*
 * Lets the user enter a date, a time or both. render builds an outer vertical LinearLayout holding
 * one group with a DatePicker when showDate is set and a TimePicker when showTime is set, caches
 * it, and ignores shouldDisplay() and styles. The inherited year, month, day_of_month, hours and
 * minutes fields seed the pickers at render and are pushed again by _setDate. The _get methods
 * read live picker values back and return null for a picker that was never built.
 */
package net.dorroria.ccps.obj.widget;

import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.AndroidDeviceCapabilities;

public final class AndroidDateTimePicker extends DateTimePicker
{
    /**
     * Outer container returned by getView(); its being non-null is the only test for a rebuild.
     */
    private LinearLayout linearLayout;

    /**
     * Each picker exists only if its show flag was true at render time; the getters and _setDate
     * test for null to cover the absent case.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    public final Object getView()
    {
        return linearLayout;
    }

    @Override
    public final Object render(StylesWrapper stylesWrapper, Object rootContainer, final Renderable parent, RenderState renderState)
    {
        if (linearLayout == null)
        {
            linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Runs before the pickers are created, so date and time fields assigned during the
            // load action become the pickers' initial values.
            handleOnLoadAction(renderState);

            LinearLayout widgetGroup = new LinearLayout(ActivityRegistry.getCurrentInstance());
            // On phones the pickers stack vertically; elsewhere the LinearLayout's default
            // horizontal orientation puts them side by side.
            if (AndroidDeviceCapabilities.isPhone())
                widgetGroup.setOrientation(LinearLayout.VERTICAL);

            // One wrap-content, centred params object is shared by both pickers and by the group
            // itself.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            params.gravity = Gravity.CENTER;

            if (showDate)
            {
                datePicker = new DatePicker(ActivityRegistry.getCurrentInstance());
                // All three parts are needed; if any is null, DatePicker keeps its default of the
                // current date.
                if (year != null && month != null && day_of_month != null)
                {
                    // updateDate takes a zero-based month (0 = January), so month must already be
                    // zero-based; _getMonth returns the same form, so values round-trip.
                    datePicker.updateDate(year.intValue(), month.intValue(), day_of_month.intValue());
                }

                widgetGroup.addView(datePicker, params);
            }
            if (showTime)
            {
                timePicker = new TimePicker(ActivityRegistry.getCurrentInstance());
                // Both fields must be set; otherwise TimePicker keeps its own default time.
                if (hours != null && minutes != null)
                {
                    // The hour is on the 24-hour scale, 0 to 23.
                    timePicker.setCurrentHour(hours.intValue());
                    timePicker.setCurrentMinute(minutes.intValue());
                }
                widgetGroup.addView(timePicker, params);
            }

            linearLayout.addView(widgetGroup, params);
        }

        return linearLayout;
    }

    @Override
    protected final void _setDate()
    {
        // Unboxes without null checks, so every field for an existing picker must be non-null when
        // this is called.
        if (datePicker != null)
        {
            datePicker.updateDate(year.intValue(), month.intValue(), day_of_month.intValue());
        }
        if (timePicker != null)
        {
            timePicker.setCurrentHour(hours.intValue());
            timePicker.setCurrentMinute(minutes.intValue());
        }
    }

    @Override
    protected final Integer _getYear()
    {
        return datePicker != null ? datePicker.getYear() : null;
    }

    @Override
    protected final Integer _getMonth()
    {
        // Zero-based, as DatePicker reports it: December comes back as 11.
        return datePicker != null ? datePicker.getMonth() : null;
    }

    @Override
    public final Integer _getDayOfMonth()
    {
        return datePicker != null ? datePicker.getDayOfMonth() : null;
    }

    @Override
    public final Integer _getHour()
    {
        return timePicker != null ? timePicker.getCurrentHour() : null;
    }

    @Override
    public final Integer _getMinute()
    {
        return timePicker != null ? timePicker.getCurrentMinute() : null;
    }

    @Override
    protected final void reloadWidget()
    {
    }

    /**
     * Clearing linearLayout makes the next render build both pickers again from the current
     * fields.
     */
    @Override
    public final void destroy()
    {
        linearLayout = null;
        datePicker = null;
        timePicker = null;
    }
}
