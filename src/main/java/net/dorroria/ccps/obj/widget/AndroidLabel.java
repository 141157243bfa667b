/*
 * Displays label text in a TextView that render builds once, then may wrap with style layout
 * parameters and, when scrollable, with a ScrollView. Colours follow a precedence: a skin colour
 * wins over the style's, and both apply only when a style is found. _setText and
 * _setMarqueeEnabled update the live TextView. reloadWidget rebuilds the view on the UI thread and
 * reinserts it at the same child index.
 */
package net.dorroria.ccps.obj.widget;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.Font;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public final class AndroidLabel extends Label
{
    /**
     * textView is the inner widget that setters update, while view is the outermost view returned
     * and reinserted, possibly a ScrollView.
     */
    private TextView textView;
    private View view;
    
    @Override
    public final Object getView()
    {
        return view;
    }

    @Override
    protected final void _setText()
    {
        if (textView != null)
        {
            // Unlike render, this has no null check for text, so text must be set whenever
            // textView exists.
            textView.setText(text.getValue(this));
        }
    }

    @Override
    protected final void _setMarqueeEnabled(boolean enabled)
    {
        // Only enables the marquee; passing false leaves the current ellipsize setting unchanged.
        if (textView != null && enabled)
        {
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls forever, and the view must be selected for the marquee
            // to move.
            textView.setMarqueeRepeatLimit(-1);
            textView.setSelected(true);
        }
    }

    @Override
    protected final void reloadWidget()
    {
        if (view != null)
        {
            // The parent and index are resolved before posting, and the Runnable captures them.
            final ViewGroup v = (ViewGroup)view.getParent();
            if (v == null)
                return;
            int myIndex = -1;
            for (int i = 0; i < v.getChildCount(); i++)
                if (v.getChildAt(i).equals(view))
                {
                    myIndex = i;
                    break;
                }
            if (myIndex >= 0)
            {
                final int index = myIndex;
                // Reuses an index taken before the post, so the label returns to its old slot only
                // if the parent's children are unchanged by then.
                ThreadDispatcher.runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (v != null)
                        {
                            v.removeViewAt(index);
                            // destroy() nulls view, which render needs before it will build a new
                            // one.
                            destroy();
                            render(AppContext.getStyles(), null, parent, RenderState.NEW);
                            if (view != null)
                                v.addView(view, index);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final android.view.View render(StylesWrapper stylesWrapper, Object rootContainer, final Renderable parent,
                               RenderState renderState)
    {
        this.parent = parent;
        // Same caching rule: later renders return the existing view, and a fresh widget that
        // should not display yields null.
        if (view == null && shouldDisplay())
        {
            textView = new TextView(ActivityRegistry.getCurrentInstance());
            textView.setSingleLine(singleLine);
            handleOnLoadAction(renderState);

            final OnPress onPress = findAction(OnPress.class);

            if (onPress != null)
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        // Runs the OnPress script directly with this label as its context,
                        // honouring the action's asynchronous flag.
                        ScriptRunner.runScript(onPress.getScript(), AndroidLabel.this, onPress.isAsynchronous());
                    }
                });
            }
            Text text = this.text;
            if (text != null)
                textView.setText(text.getValue(this));

            Style skinStyle = getSkinStyle();
            Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);
            // Without a style, neither skin nor style colours nor font size are applied.
            if (style != null)
            {
                view = Helper.applyLayoutParams(style, textView, rootContainer);
                // Skin first: if the skin and the style both define textColor, the skin's colour
                // is used.
                if (skinStyle != null && skinStyle.textColor != null)
                    textView.setTextColor(Color.parseColor(skinStyle.textColor));
                else if (style.textColor != null)
                    textView.setTextColor(Color.parseColor(style.textColor));

                if (skinStyle != null && skinStyle.backgroundColor != null)
                    textView.setBackgroundColor(Color.parseColor(skinStyle.backgroundColor));
                else if (style.backgroundColor != null)
                    textView.setBackgroundColor(Color.parseColor(style.backgroundColor));

                if (style != null && style.font != null)
                {
                    Font font = style.font;
                    // setTextSize treats the number as scaled pixels, so a font size of 14 becomes
                    // 14sp.
                    if (font.size != null)
                        textView.setTextSize(font.size.intValue());
                }
            }
            if (view == null)
                view = textView;
            
            // Applied after view is settled so that it acts on the built TextView.
            _setMarqueeEnabled(marqueeEnabled);
            
            // The ScrollView wraps the outermost view, so getView() and reloadWidget then work
            // with the ScrollView.
            if (scrollable)
            {
                ScrollView viewWrapper = new ScrollView(ActivityRegistry.getCurrentInstance());
                viewWrapper.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view = viewWrapper;
            }
        }
        return view;
    }

    /**
     * Clears both references; render rebuilds on its next call.
     */
    @Override
    public final void destroy()
    {
        textView = null;
        view = null;
    }
}
