/*
 * Shows an integer slider as a SeekBar, built once on the first render in which the widget should
 * display. Progress counts steps from the minimum, so values map in as (value − min) / step and
 * out as min + progress * step. The value field follows every progress change, and OnChange runs
 * when a drag ends.
 */
package net.dorroria.ccps.obj.widget;

import android.view.View;
import android.widget.SeekBar;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Slider built on a SeekBar whose progress counts increments from min.
 */
public final class AndroidSlider extends Slider
{
    private SeekBar seekBar;
    private View view;

    @Override
    public final Object getView()
    {
        return view;
    }

    @Override
    public final Object render(final StylesWrapper stylesWrapper, final Object rootContainer, final Renderable parent, RenderState renderState)
    {
        if (seekBar == null && shouldDisplay())
        {
            seekBar = new SeekBar(ActivityRegistry.getCurrentInstance());
            if (max != null)
                seekBar.setMax((max - min()) / step());
            Integer start = value != null ? value : defaultVal;
            if (start != null)
                seekBar.setProgress((start - min()) / step());

            handleOnLoadAction(renderState);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    value = _getValue();
                }

                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                // OnChange fires only when a touch drag ends, not for progress set in code.
                public final void onStopTrackingTouch(SeekBar bar)
                {
                    execAction(OnChange.class);
                }
            });

            Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);
            if (style != null)
                view = Helper.applyLayoutParams(style, seekBar, rootContainer);
            // Without a style, or when applying it yields null, the bare SeekBar is the view.
            if (view == null)
                view = seekBar;
        }
        return view;
    }

    private int min()
    {
        return min != null ? min : 0;
    }

    private int step()
    {
        // A missing, zero or negative increment counts as 1, so the mappings never divide by zero.
        return increment != null && increment > 0 ? increment : 1;
    }

    @ScriptCallable
    @Override
    public final void setValue(Integer value)
    {
        super.setValue(value);
        if (seekBar != null && value != null)
            seekBar.setProgress((value - min()) / step());
    }

    /**
     * Null until the seek bar has been rendered.
     */
    @Override
    protected final Integer _getValue()
    {
        return seekBar != null ? min() + seekBar.getProgress() * step() : null;
    }

    @Override
    protected final void reloadWidget()
    {
    }

    @Override
    public final void destroy()
    {
        // Dropping both references makes the next render build a new SeekBar.
        seekBar = null;
        view = null;
    }
}
