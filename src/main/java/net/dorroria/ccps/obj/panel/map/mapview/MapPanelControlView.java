package net.dorroria.ccps.obj.panel.map.mapview;

/**
 * The map panel control view with the zoom in/out buttons, control menus, etc.
 */
public interface MapPanelControlView {
	
	/** Remove the view from the layout. */
	void remove();
	
    /** Show the map panel control over the map. */
    void show();
    
    /** Hide the map panel after a delay. */
    void scheduleHide();
    
    /** Called to remove the delay of scheduleHide(). */
    void cancelHide();
    
    /**
     * Sets the visibility of the zoom controls
     * @param showZoomControls true to show the zoom controls
     */
	void setShowZoomControls(boolean showZoomControls);
	
	/** Called when the map panel bounds are updated. */
	void mapPanelBoundsUpdated();

	void destroy();

}
