/*
 * Shows an Image in an ImageView that render builds once and may wrap with layout parameters from
 * the resolved style. updateImage asks the image for its bitmap, which can come back at once or
 * later through a callback; both paths apply the same view settings, and the callback path posts
 * them to the UI thread. A press on the image runs the OnPress action through execAction.
 */
package net.dorroria.ccps.obj.widget;

import android.view.View;
import android.widget.ImageView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidImageWidget extends ImageWidget
{
    /**
     * layoutView may be a wrapper, so imageView is kept apart for updateImage to set the bitmap
     * on.
     */
    private View layoutView;
    private ImageView imageView;

    @Override
    public final Object getView()
    {
        return layoutView;
    }

    @Override
    public final Object render(final StylesWrapper stylesWrapper, Object rootContainer, final Renderable parent,
                               RenderState renderState)
    {
        this.parent = parent;
        // Caching keys on layoutView; if shouldDisplay() is false before the first build, null is
        // returned.
        if (layoutView == null && shouldDisplay())
        {
            handleOnLoadAction(renderState);

            imageView = new ImageView(ActivityRegistry.getCurrentInstance());

            // Only the presence of OnPress matters here; the click goes through execAction rather
            // than this local.
            final OnPress onPress = findAction(OnPress.class);

            if (onPress != null)
            {
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        execAction(OnPress.class);
                    }
                });
            }
            Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);

            // Must follow the creation of imageView, which updateImage dereferences; it runs
            // before wrapping, so the bitmap is already set on the inner view.
            updateImage();

            if (style != null)
                layoutView = Helper.applyLayoutParams(style, imageView, rootContainer);
            else
                layoutView = imageView;
        }
        return layoutView;
    }

    @Override
    protected final void updateImage()
    {
        // Passing the callback and this lets the image deliver the bitmap later; a non-null return
        // means it is available now.
        Bitmap bitmap = image.getBitmap(new Image.BitmapCallback()
        {
            @Override
            public final void bitmapRetrieved(final Bitmap bitmap)
            {
                // Null deliveries are ignored. Others are posted to the UI thread because the
                // callback can arrive off it.
                if (bitmap != null)
                    ThreadDispatcher.runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The cast requires the bitmap to be an AndroidBitmap.
                            imageView.setImageBitmap(((AndroidBitmap)bitmap).getInnerBitmap());
                            imageView.setVisibility(android.view.View.VISIBLE);
                            imageView.setAdjustViewBounds(true);
                            // CENTER_INSIDE with adjusted bounds only scales down, keeping the
                            // aspect ratio: a 400x200 bitmap in a 200x200 slot shows at 200x100.
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    });
            }
        }, this);

        // Synchronous path, applied on the calling thread.
        if (bitmap != null)
        {
            imageView.setImageBitmap(((AndroidBitmap)bitmap).getInnerBitmap());
            imageView.setVisibility(android.view.View.VISIBLE);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    @Override
    protected final void reloadWidget()
    {
    }

    /**
     * Only layoutView is cleared; the next render tests it, rebuilds, and replaces imageView as
     * well.
     */
    @Override
    public final void destroy()
    {
        layoutView = null;
    }
}
