package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.DatumShift;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.MolodenskyShift;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UPS;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.transform.Transformation;

/**
 * This class reprojects geometry by deprojecting it from the source CRS and projecting it to the target CRS.
 * 
 * Datum shifts between different geodetic datums use the Molodensky algorithm.
 *
 */
public final class ReprojectOperation extends Transformation {
	
	private final CRS sourceCRS;
	private final CRS targetCRS;
	private final Datum sourceDatum;
	private final Datum targetDatum;
	private final static DatumShift datumShiftAlgorithm = new MolodenskyShift();

	/**
	 * Either CRS may be null: a null source treats input as geodetic, and a null target leaves the
	 * output geodetic.
	 */
	public ReprojectOperation(CRS sourceCRS, CRS targetCRS, Datum sourceDatum, Datum targetDatum) {
		this.sourceCRS = sourceCRS;
		this.targetCRS = targetCRS;
		this.sourceDatum = sourceDatum;
		this.targetDatum = targetDatum;
	}
	
	@Override
	protected final Point apply(final Point inputPoint) throws UnsupportedOperationException {
		try {
			Datum tempDatum = null;
			Point geo = inputPoint;
			// Deproject to geodetic coordinates of the source datum
			if (sourceCRS != null) {
				CRS crs = sourceCRS;
				// When sourceCRS is set, sourceDatum must be non-null, because its code names the
				// deprojected point's SRS.
				tempDatum = sourceDatum; 
				geo = crs.getProjection().deproject(crs, inputPoint);
				//Set the Geodetic SRS of this Point:
				geo.setSrs(SRS.valueOf("EPSG:" + tempDatum.getCode()));
			}
			// Reproject datum
			if (sourceDatum!=null && targetDatum!=null && !sourceDatum.equals(targetDatum)) {
				geo = datumShiftAlgorithm.transform(sourceDatum, targetDatum, geo);
			}
			if (targetCRS != null) {
				// Complicated special case
				if (targetCRS.getCode() == 42001) {
					// Do auto-UTM

					String targetCRSCode;
					// UPS north of 84 and south of -80
					if (geo.getY() > 84 || geo.getY() < -80) {
						targetCRSCode = UPS.getSRSForPoint(geo);
					} else {
						targetCRSCode = UTM.getSRSForPoint(geo);
					}
					geo = getProjectedPoint(geo, ProjectionManager.getCRS(targetCRSCode));
				}	else {
					geo = getProjectedPoint(geo, targetCRS);
				}
			}
			return geo;
		} catch (GeoException e) {
			throw new UnsupportedOperationException(e);
		}
	    
	}
	
	/**
	 * The SRS is always "EPSG:" plus the target CRS code, whatever SRS the projection returned.
	 */
	private static Point getProjectedPoint(final Point geo, final CRS targetCRS) throws GeoException {
		Point p = targetCRS.getProjection().project(targetCRS, geo);
		p.setSrs(SRS.valueOf("EPSG:" + targetCRS.getCode()));
		return p;
	}
	
}
