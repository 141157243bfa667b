/*
 * Android version of the map panel. It builds an AndroidMapView on the current activity and
 * attaches an AndroidOverlayHandler made from this panel and the styles. It returns that view's
 * inner view, and it detaches the overlay listener before the base class teardown runs.
 */
package net.dorroria.ccps.obj.panel.map;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.obj.panel.AndroidOverlayHandler;
import net.dorroria.ccps.obj.panel.map.mapview.AndroidMapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidMapPanel extends MapPanel {

    @Override
    public final Object getView() {
        // Returns null while no map view exists; otherwise it returns the platform view that
        // AndroidMapView wraps.
        return mapView == null
              ? null
                  : ( (AndroidMapView) mapView ).getInnerView() ;
    }


    @Override
    protected final MapView createMapView( StylesWrapper styles ) {
        AndroidMapView view = new AndroidMapView(  ActivityRegistry.getCurrentInstance());
        view.setOverlayListener( new AndroidOverlayHandler( this, styles ) ) ;
        return view ;
    }



    @Override
    public final void destroy() {
        if ( mapView != null ) {
            ((AndroidMapView) mapView).unsetOverlayListener();
        }
        super.destroy() ;
    }

}
