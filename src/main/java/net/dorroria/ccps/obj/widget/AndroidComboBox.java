/*
 * Shows combo box values in an Android Spinner that is built once and cached in spinnerView, then
 * rebuilt in place by reloadWidget. renderSpinner records the parent, clears values for any render
 * state other than SAME, runs the load action, then binds an ArrayAdapter over the values list and
 * restores selectedIndex. Selection changes update selectedIndex and run the OnChange script only
 * when such an action exists. reloadWidget detaches the current view, re-renders with
 * RenderState.NEW and reinserts the result at the same child index.
 */
package net.dorroria.ccps.obj.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * Combo Box implementation using Android Spinner
 */
public final class AndroidComboBox extends ComboBox
{
    /**
     * Spinner or its layout wrapper; null before rendering and after destroy(), which is what lets
     * renderSpinner rebuild.
     */
    private View spinnerView;

    @Override
    public final Object getView()
    {
        return spinnerView;
    }

    @Override
    public final Object render(StylesWrapper stylesWrapper, Object root, Renderable parent, RenderState renderState)
    {
        return renderSpinner(stylesWrapper, root, parent, renderState);
    }

    private android.view.View renderSpinner(StylesWrapper stylesWrapper, Object root, final Renderable parent, RenderState renderState)
    {
        // Stored on every call so that reloadWidget can re-render with the same parent.
        this.parent = parent;
        if (spinnerView == null && shouldDisplay())
        {
            // A NEW render starts from an empty list; SAME keeps the current values.
            if (renderState != RenderState.SAME)
                values.clear();

            Spinner spinner = new Spinner(ActivityRegistry.getCurrentInstance());

            handleOnLoadAction(renderState);

            // Without an OnChange action no listener is set, so user selections never update
            // selectedIndex.
            final OnChange change = findAction(OnChange.class);
            if (change != null)
            {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                        // Spinner reports the initial setSelection(selectedIndex) through this
                        // callback as well; the equality test drops it. For example, with
                        // selectedIndex 2 the first call with i = 2 is ignored, while a user pick
                        // of 0 sets selectedIndex to 0 and runs the script.
                        if (selectedIndex != i)
                        {
                            selectedIndex = i;
                            ScriptRunner.runScript(change.getScript(), AndroidComboBox.this, change.isAsynchronous());
                        }
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            // The adapter uses the values list itself and shows each ComboBoxValue through its
            // toString().
            ArrayAdapter<ComboBoxValue> adapter = new ArrayAdapter<ComboBoxValue>(ActivityRegistry.getCurrentInstance(),
                    android.R.layout.simple_spinner_item, values);
            // The closed spinner uses the platform item layout, while dropdown rows use the app's
            // spinner_layout.
            adapter.setDropDownViewResource(R.layout.spinner_layout);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedIndex);
            Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);
            if (style != null)
                spinnerView = Helper.applyLayoutParams(style, spinner, root);
            else
                spinnerView = spinner;
        }
        return spinnerView;
    }

    @Override
    protected final void reloadWidget()
    {
        if (spinnerView != null)
        {
            // A spinner that is not attached has no parent, and the reload is then skipped.
            ViewGroup v = (ViewGroup)spinnerView.getParent();
            if (v == null)
                return;
            // Finds the position to reuse: for a spinner that is the third child, myIndex ends at
            // 2.
            int myIndex = -1;
            for (int i = 0; i < v.getChildCount(); i++)
                if (v.getChildAt(i).equals(spinnerView))
                {
                    myIndex = i;
                    break;
                }
            if (myIndex >= 0)
            {
                v.removeViewAt(myIndex);
                // Must be cleared first, because renderSpinner builds only when spinnerView is
                // null.
                spinnerView = null;
                // NEW clears values before the load action runs. The root is null, and styles come
                // from AppContext.
                renderSpinner(AppContext.getStyles(), null, this.parent, RenderState.NEW);
                // If shouldDisplay() is now false, the spinner stays removed from its parent.
                if (spinnerView != null)
                    v.addView(spinnerView, myIndex);
            }
        }
    }

    @Override
    public final void destroy()
    {
        spinnerView = null;
    }
}
