package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;

/**
 * Series coefficients, cached per ellipsoid, for the meridian arc length (m) and its
 * inverse, the footpoint latitude (phi from mu).
 */
public final class TransverseMercatorPrecalculation {

	/**
	 * Entries are added on first use and never removed, so each distinct Ellipsoid key keeps one
	 * coefficient set for the life of the class.
	 */
	private static final Map<Ellipsoid, TransverseMercatorPrecalculation> cache = new HashMap<>();
	
	/**
	 * The coefficients depend only on ell, so later lookups with an equal key give the same values
	 * as this first call.
	 */
	public static TransverseMercatorPrecalculation cacheGet(final Ellipsoid ell) {
		TransverseMercatorPrecalculation series;
		
		if ( cache.containsKey( ell ) ) {
			series = cache.get( ell );
		} else {
			series = new TransverseMercatorPrecalculation( ell );
			cache.put( ell, new TransverseMercatorPrecalculation( ell) );
		}

		return series;
	}


	private final double e1, e1pow2, e1pow3, e1pow4, epow4, epow6;
	private final double seq0, seq1, seq2, seq3, a;
	private final double phiseq1, phiseq2, phiseq3, phiseq4;
	
	private TransverseMercatorPrecalculation(final Ellipsoid ell){
		double e2 = ell.getEccentricitySquared();
		a = ell.getSemiMajorAxis();
		// calculate e1
		e1 = (1 - Math.sqrt( 1 - e2 )) / (1 + Math.sqrt( 1 - e2 )); 
		e1pow2 = e1*e1;
		e1pow3 = e1pow2*e1;
		e1pow4 = e1pow2*e1pow2;
		epow4 = e2*e2;
		epow6 = epow4*e2;
		
		// Set up some variables as the Taylor series part of these equations
		seq0 = ( 1 - e2/4 - 3* epow4/64 - 5*epow6/256 );
		seq1 = ( 3* e2/8 + 3*epow4/32 + 45*epow6/1024 );
		seq2 = ( 15*epow4/256 + 45*epow6/1024 ); 
		seq3 = ( 35*epow6/3072 );
		phiseq1 = 3*e1/2 - 27* e1pow3/32;
		phiseq2 = 21*e1pow2/16 - 55*e1pow4/32;
		phiseq3 = 151*e1pow3/96;
		phiseq4 = 1097*e1pow4/512;
		
	}
	
	/**
	 * Given a latitude, get M, the arc length along the meridian, in units of the
	 * semi-major axis.
	 * @param phiRadians
	 * 		Latitude in radians.
	 * @return
	 * 		The meridian arc length divided by the semi-major axis.
	 */
	public final double getM(double phiRadians) { 
		return 0.0 + seq0*phiRadians - seq1 * Math.sin(2*phiRadians) + seq2 * Math.sin(4*phiRadians) - seq3 * Math.sin(6*phiRadians);
	}
	
	/**
	 *  Footpoint latitude for a meridian arc length: the arc length is turned into the
	 *  rectifying latitude mu, which is then expanded in a series in e1.
	 *  This is the inverse of the meridian function getM().
	 *  This function returns in radians.
	 * @param m1
	 * 		Meridian arc length, in the same units as the semi-major axis.
	 * @return
	 *         latitude in radians
	 */
	public final double getPhi(double m1) {
		// Dividing by a * seq0 turns the arc length back into the rectifying latitude mu. getPhi(a
		// * getM(phi)) gives phi to within series truncation, and m1 = 0 gives 0.
		double mju = m1 / (a * seq0);
		return 	(phiseq1)*Math.sin(2*mju) + mju +
				(phiseq2)*Math.sin(4*mju) +
				(phiseq3)*Math.sin(6*mju) +
				(phiseq4) * Math.sin( 8 * mju );
	}
   }
