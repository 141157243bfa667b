/*
 * Backs a check box with a TriStateCheckBox that is built on the first render where
 * shouldDisplay() holds, then cached and returned by later renders until destroy() clears it.
 * render copies the inherited checked and enabled values into the view, runs the load action,
 * routes user toggles to handleOnChangeAction, applies skin colours, and may wrap the box with
 * layout parameters from the resolved style. The protected accessors forward to the live box;
 * before it exists they do nothing, or return null.
 */
package net.dorroria.ccps.obj.widget;

import android.view.View;
import android.widget.CompoundButton;

import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.widget.TriStateCheckBox;

public final class AndroidCheckBox extends CheckBox
{
    /**
     * The bare widget. It is null before the first displayable render and after destroy(); the
     * accessors test it to know whether a view exists.
     */
    private TriStateCheckBox checkBox;

    /**
     * Outermost view handed out by getView(): either the wrapper from applyLayoutParams or the
     * bare checkBox.
     */
    private View view;

    @Override
    public final Object getView()
    {
        return view;
    }

    @Override
    public final Object render(final StylesWrapper stylesWrapper, final Object rootContainer, final Renderable parent, RenderState renderState)
    {
        // Testing checkBox makes render idempotent: later calls return the cached view. When
        // shouldDisplay() is false on a fresh widget, nothing is built and null is returned.
        if (checkBox == null && shouldDisplay())
        {
            checkBox = new TriStateCheckBox();
            checkBox.setChecked(checked);
            checkBox.setEnabled(enabled);

            // The change listener is attached only after this call, so any setChecked made on the
            // box during the load action does not reach handleOnChangeAction.
            handleOnLoadAction(renderState);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    handleOnChangeAction();
                }
            });
            // The skin's textColor is reused as the colour of the check mark, not of any text.
            Style skinStyle = getSkinStyle();
            if (skinStyle != null)
            {
                if (skinStyle.backgroundColor != null)
                    checkBox.setBackgroundColor(Color.parseColor(skinStyle.backgroundColor));
                if (skinStyle.textColor != null)
                    checkBox.setMarkColor(Color.parseColor(skinStyle.textColor));
            }

            Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);
            if (style != null)
                view = Helper.applyLayoutParams(style, checkBox, rootContainer);
            // Falls back to the bare box when there is no style or applyLayoutParams yields null,
            // so view is non-null once built.
            if (view == null)
                view = checkBox;
        }
        return view;
    }


    @Override
    protected final Boolean _isChecked()
    {
        // A null Boolean means "not rendered", which is distinct from unchecked.
        return checkBox != null ? checkBox.isChecked() : null;
    }

    @Override
    protected final void _setChecked(boolean checked)
    {
        if (checkBox != null)
            checkBox.setChecked(checked);
    }

    @Override
    protected final void _setEnabled(boolean enabled)
    {
        if (checkBox != null)
            checkBox.setEnabled(enabled);
    }

    @Override
    protected final void reloadWidget()
    {
    }

    /**
     * Only drops the references; the next displayable render builds a fresh box.
     */
    @Override
    public final void destroy()
    {
        checkBox = null;
        view = null;
    }
}
