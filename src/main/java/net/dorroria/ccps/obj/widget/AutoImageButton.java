/*
 * An ImageButton that wraps each background drawable passed to setBackgroundDrawable in an
 * AutoBackgroundDrawable before setting it.
 */
package net.dorroria.ccps.obj.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

final class AutoImageButton extends ImageButton
{
    public AutoImageButton(Context context)
    {
        super(context);
    }

    @SuppressWarnings("deprecation")
    public final void setBackgroundDrawable(Drawable d) {
        AutoBackgroundDrawable background = new AutoBackgroundDrawable(d);
        super.setBackgroundDrawable(background);
    }
}
