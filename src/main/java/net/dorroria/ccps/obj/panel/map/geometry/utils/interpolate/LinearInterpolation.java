package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Generates vertices in equal increments across shorter spans.
 */
public final class LinearInterpolation extends Interpolation {

	/*	--- Data ---	--- Data ---	--- Data ---	--- Data ---	--- Data ---	*/
	/** 	The maximum distance between two points. */
	private double threshold;

	/*	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	*/
	/**	Create a new {@link LinearInterpolation} with the threshold set to 100.	*/
    public LinearInterpolation() {
    	this((byte) 0);
    }

	/**	Create a new {@link LinearInterpolation} with the threshold set to 100.	*/
    private LinearInterpolation(final byte marker) {
        super();
        this.threshold = 100;
    }

	/**	Apply linear interpolation on the provided list of points. Maintain the slope. 	*/
    @Override
    protected final List<Point> apply(List<Point> points) {
        double 		greatest;
        final Envelope	envelope;

        // Size is judged by the bounding box of all points, not by individual span lengths.
        envelope = new Envelope(null);
        for (Point point : points) {
            envelope.include(point);
        }

        greatest = Math.max(envelope.getWidth(), envelope.getHeight());

        if (greatest <= this.threshold) 
            return points;
        else {
            final double	ratio;
            final double	maximum;
            final List<Point> result;
            Point				start;

            // For example, a box 450 wide and 120 high with threshold 100 gives ceil(4.5) = 5,
            // ratio 0.2 and a step of 90 units. There are at most 50 steps of the larger side.
            ratio   = 1d / Math.min(50d, Math.ceil(greatest / this.threshold));
            maximum	= greatest * ratio;

            result	= new ArrayList<>();

            start = null;
            for (final Point end : points) {
                if (start != null) {
                    result.addAll(apply(start, end, maximum));
                }
                start = end;
            }

            // Segments exclude their end point, so the last point is appended once here.
            result.add(start);
            
            return result;
        }
    }

	/**	Apply custom interpolation algorithm between two points.	*/
    private static List<Point> apply(
        final Point 	start,
        final Point 	end,
        final double	maximum
    ) {
    	final List<Point>	result;
    	final double		distance;
    	final int 			numParts;
    	Point					current;
    	double[]				vector;

    	result = new ArrayList<>();
    	result.add(start);

        // Working on a clone leaves the start point already in result unchanged.
        current = (Point) start.clone();

        distance = distance(current, end);

        // For example, a 200-unit span with a 90-unit step gives 3 parts. Dividing by parts + 1
        // places 3 new points 50 units apart, all before the end.
        numParts = (int) Math.ceil(distance / maximum);

        vector = null;

        for (int i = 0; i < numParts; i++) {
            if (vector == null) {
                vector = new double[] {
                    (end.getX() - current.getX()) / (numParts + 1d),
                    (end.getY() - current.getY()) / (numParts + 1d) };
            }

            current.setX(current.getX() + vector[0]);
            current.setY(current.getY() + vector[1]);

            result.add(current);

            // Each added point must be a distinct object, because the next step mutates current.
            current = (Point) current.clone();
        }
        
        return result;
    }

    /**	Return the Cartesian distance between two points.	*/
    public static double distance(final Point start, final Point end) {
        final double x;
        final double y;

        x = start.getX() - end.getX();
        y = start.getY() - end.getY();
        // This is a planar distance in raw coordinate units, with no geodesy.
        return Math.sqrt((x * x) + (y * y));
    }

}
