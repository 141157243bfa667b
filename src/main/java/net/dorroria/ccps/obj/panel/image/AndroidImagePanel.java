/*
 * Shows an image panel on Android. After the base decoration it attaches an overlay handler to the
 * map view and paints the view black. It detaches that handler again on destroy and asks the
 * system media scanner to index saved files. When the panel should not be shown, it renders an
 * empty, invisible layout instead of the image.
 */
package net.dorroria.ccps.obj.panel.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.View;

import java.io.File;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.AndroidOverlayHandler;
import net.dorroria.ccps.obj.panel.map.mapview.AndroidMapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.overlay.OverlayCreator;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.widget.CSLTLinearLayout;

public class AndroidImagePanel extends ImagePanel
{
    @ScriptCallable
    public String _saveImage(File file) {
        Bitmap b = ((AndroidBitmap) GraphicsFactory.decodeFile(file.getAbsolutePath())).getInnerBitmap();
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(b, 512, 384);
        FileManager.writeFile(Media.getThumbnailFile(file), new AndroidBitmap(thumbnail));
        return Uri.fromFile(file).toString();
    }

    /**
     * The base decoration runs first. The overlay handler is built with this panel and the same
     * styles.
     */
    @Override
    protected final void decorateView(Object view, StylesWrapper styles) {
        super.decorateView(view, styles);
        ((OverlayCreator)mapView).setOverlayListener(new AndroidOverlayHandler(AndroidImagePanel.this, styles));
        ((View)view).setBackgroundColor(Color.BLACK);
    }

    @Override
    public final void destroy() {
        // Both the listener removal and the base teardown run only when a map view exists; with a
        // null mapView the base fields are left as they are.
        if (mapView != null) {
            ((AndroidMapView)mapView).unsetOverlayListener();
            super.destroy();
        }
    }

    @Override
    @ScriptCallable
    public void _saveToMediaLibrary(File file)
    {
        // Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI from the current activity,
        // so the system media scanner indexes the new picture.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        ActivityRegistry.getCurrentInstance().sendBroadcast(mediaScanIntent);
    }

    @Override
    protected final MapView createMapView(StylesWrapper styles) {
        // Touches are still passed to the map view, but true is always returned, so every touch
        // counts as consumed.
        return new AndroidMapView(ActivityRegistry.getCurrentInstance(), false) {
            @Override
            public final boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return true;
            }
        };
    }

    @Override
    public final synchronized Object render(StylesWrapper styles,
                                            Object parent,
                                            Renderable renderableParent,
                                            RenderState prevState)
    {
        // While shouldDisplay() is false, each call returns a new INVISIBLE layout, which keeps
        // its space unlike GONE. The caching base render is not run in that case.
        if( shouldDisplay() )
            return super.render(styles, parent, renderableParent, prevState);
        else
        {
            CSLTLinearLayout layout = new CSLTLinearLayout(ActivityRegistry.getCurrentInstance());
            layout.setVisibility(View.INVISIBLE);
            return layout;
        }
    }
}
