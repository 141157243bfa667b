package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * An animator that will decelerate from a given velocity and direction for half a second
 * 
 */
final class DecelerationAnimator extends Animator {
	/** The first point of the animation, populated in the constructor */
	private PointD startCenterPoint;
	/** The velocity of the animation in pixels, populated in the constructor */
	private float velocity;
	/** The horizontal component of the animation, populated in the constructor */
	private float coeffX;
	/** The vertical component of the animation, populated in the constructor */
	private float coeffY;
	/** The deceleration of the animation, populated in the constructor */
	private float deceleration;
	/** A reference to the map */
	private MapView mapView;
    /** The center point in pixels, allocated once. */
    private Point pixCenterPt = GraphicsFactory.createPoint();
	
	/**
	 * Construct an animator that will decelerate from a given velocity and direction for half a second
	 * @param mapView The map which will be animated.
	 * @param vX The horizontal velocity of the fling
	 * @param vY The vertical velocity of the fling
	 */
	public DecelerationAnimator(MapView mapView, float vX, float vY) {
		super(500L);
		this.mapView = mapView;
		velocity = (float) Math.hypot((double) vX, (double) vY);
		// This deceleration brings the speed to zero exactly at t = 0.5 s, which matches the 500
		// ms duration. For example, 1000 px/s gives 2000 px/s².
		deceleration = velocity / 0.5f;
		// With zero velocity the distance is always 0, so these placeholder coefficients never
		// move the map.
		coeffX = (velocity == 0.0f) ? 1.0f : vX / velocity;
		coeffY = (velocity == 0.0f) ? 1.0f : vY / velocity;
		startCenterPoint = mapView.getViewport().getCenter();
	}

	@Override
	public final void stepAnimation(double percent) {
        // percent runs from 0 to 1, which maps to 0 to 0.5 s. At the end, d = v/4, so a 1000 px/s
        // fling travels 250 px.
        float t = (float) (500.0 * percent) / 1000.0f;
        float d = velocity * t - deceleration * t * t / 2.0f;
		
        // The start point is re-projected every frame. Each frame therefore places the center d
        // pixels from where the fling began, instead of adding to the previous frame's offset.
        mapView.getViewport().toPixels(startCenterPoint, pixCenterPt);
		
		int x = pixCenterPt.getX() + Math.round(coeffX * d);
		int y = pixCenterPt.getY() + Math.round(coeffY * d);
		
		mapView.getViewport().setCenter(GraphicsFactory.createPoint(x, y));
		
		mapView.invalidateMap();
	}

}
