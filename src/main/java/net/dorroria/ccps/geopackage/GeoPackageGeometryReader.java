/*
 * Decodes a GeoPackage binary geometry blob into the map geometry classes. readGeoPackageGeometry
 * must be called first: it checks the header, sets byte order and the SRS, and skips the envelope.
 * Then readGeometry parses the WKB body, recursing through readMultiGeom for collections. Every
 * geometry built reads the shared srs field and the current byte order of the shared stream. Z and
 * M values are read but discarded, so all points come out two-dimensional.
 */
package net.dorroria.ccps.geopackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.geopackage.WKBInputStream.ByteOrder;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * This a reader class for reading geometry information from a GeoPackage.
 */
public final class GeoPackageGeometryReader {

	private WKBInputStream in;
	/**
	 * Holds EPSG:4326 until a header replaces it; it is used by every geometry built afterward.
	 */
	private SRS srs;

	public GeoPackageGeometryReader(InputStream input) {
		in = new WKBInputStream(input);
		srs = SRS.EPSG4326;
	}

	/**
	 * @return a Geometry
	 * @throws IOException if problem reading the geometry from the source
	 */
	public final Geometry readGeoPackageGeometry() throws IOException {
		// Check magic number
		if (in.read16() != 0x4750) {
			throw new IOException("Input stream is not a GeoPackage WKB");
		}

		// Check version
		if (in.read8() != 0) {
			throw new IOException("Only GeoPackage WKB version 0 is supported");
		}

		// Flags
		int flags = in.read8();
		// Bit 0 of the flags selects the byte order, where 0 is big-endian and 1 is little-endian.
		// It governs the rest of the header.
		int byteOrder = flags & 0x1;
		in.setByteOrder(byteOrder == 0 ? ByteOrder.BIG : ByteOrder.LITTLE);

		// Always 4 bytes of SRS
		long epsg = in.read32();
		srs = SRS.valueOf("EPSG:" + epsg);

		// Bits 1 to 3 give the envelope type. For flags 0x03, (0x03 & 0xe) >> 1 = 1, which means
		// four doubles, or 32 bytes, are skipped.
		final int envelopeType = (flags & 0xe) >> 1;
		final int envelopeLength;
		switch (envelopeType) {
			case 0:
				envelopeLength = 0;
				break;

			case 1:
				envelopeLength = 8 * 4;
				break;

			case 2:
			case 3:
				envelopeLength = 8 * 6;
				break;

			case 4:
				envelopeLength = 8 * 8;
				break;

			default:
				throw new IOException("Invalid envelope type " + envelopeType + " in flags");
		}
		// The envelope is skipped unread, because bounds are not needed to build the geometry.
		in.skip(envelopeLength);

		return readGeometry();
	}

	/**
	 * Reads a Well-Known Binary representation of a geometry from the
	 * underlying stream.
	 *
	 * @return a <code>Geometry</code>
	 * @throws IOException if problem reading the geometry from the source
	 */
	private Geometry readGeometry() throws IOException {
		// Each WKB geometry, including each element of a collection, carries its own byte-order
		// byte, which resets the stream's order. A negative read is treated as end of stream.
		int byteOrderWKB = in.read8();
		if (byteOrderWKB < 0) {
			throw new IOException("Premature end of WKB geometry stream");
		} else {
			// determine byte order
			final int byteOrder = byteOrderWKB & 0x1;
			in.setByteOrder(byteOrder == 0 ? ByteOrder.BIG : ByteOrder.LITTLE);
		}
		
		long typeLong = in.read32();
		// Only values from -0x7fffffff to -0x7ffffff9 are remapped. For example, -0x7fffffff has
		// low 16 bits 0x0001 and becomes 1001, a Point with Z.
		if (typeLong < 0) {
			// Handle the special case of small positive value expressed as negative
			if (typeLong >= -0x7fffffff && typeLong <= -0x7fffffff + 6)
				typeLong = 1000 + (typeLong & 0xffff);
			else
				throw new IOException("Premature end of WKB geometry stream");
		}

		final int type = (int) typeLong;
		// Thousands encode the dimension and the remainder the shape. For example, 3003 gives
		// modifier 3, meaning four ordinates, and type 3, a Polygon.
		final int typeModifier = type / 1000;
		final int geometryType = type % 1000;

		final int numCoords;
		switch (typeModifier) {
			case 0: // X,Y
				numCoords = 2;
				break;
			
			case 1: // X,Y,Z
				numCoords = 3;
				break;

			case 2: // X,Y,M
				numCoords = 3;
				break;

			case 3: // X,Y,Z,M
				numCoords = 4;
				break;

			default:
				throw new IOException("Unknown type modifier " + (typeModifier * 1000));
		}

		final Geometry geom;
		switch (geometryType) {
			case 1: // Point
				geom = readPoint(numCoords);
				break;
			case 2: // LineString
				// A LineString is a 32-bit point count followed by that many coordinate tuples.
				geom = new LineString(srs, readCoords(numCoords, (int) in.read32()));
				break;
			case 3: // Polygon
				geom = readPolygon(numCoords);
				break;
			case 4: // MultiPoint
				geom = readMultiGeom(Point.class);
				break;
			case 5: // MultiLineString
				geom = readMultiGeom(LineString.class);
				break;
			case 6: // MultiPolygon
				geom = readMultiGeom(Polygon.class);
				break;
			case 7: // GeometryCollection
				// A null class lets a GeometryCollection accept elements of any type.
				geom = readMultiGeom(null);
				break;
			default:
				throw new IOException("Unknown WKB type " + geometryType);
		}
		return geom;
	}

	private Point readPoint(int numCoords) throws IOException {
		double x = in.readDouble();
		double y = in.readDouble();

		// Drop Z and M values
		if (numCoords > 2) {
			// The Z and M ordinates are read only to advance the stream past them.
			in.readDouble();

			if (numCoords > 3) {
				in.readDouble();
			}
		}
		return new Point(srs, x, y);
	}

	private LinearRing readLinearRing(int numCoords) throws IOException {
		long size = in.read32();
		return new LinearRing(srs, readCoords(numCoords, (int) size));
	}

	private Polygon readPolygon(int numCoords) throws IOException {
		// Read number of rings
		long rings = in.read32();

		/*
		 * Per specification, first ring is the exterior, subsequent rings
		 * are the interior.
		 */
		Collection<Geometry> interior = new ArrayList<>();
		// A polygon with zero rings gets an empty exterior ring. Otherwise the first ring is the
		// exterior and rings 1 to n-1 are interior.
		LinearRing exterior = rings > 0 ? readLinearRing(numCoords)
				: new LinearRing(srs, new ArrayList<Point>());

		for (int ii = 1; ii < rings; ii++) {
			interior.add(readLinearRing(numCoords));
		}

		return new Polygon(srs, exterior, interior);
	}

	private MultiGeometry readMultiGeom(Class<? extends Geometry> expectedClass) throws IOException {
		long numElements = in.read32();
		Collection<Geometry> geoms = new ArrayList<>();

		for (int i = 0; i < numElements; i++) {
			Geometry geom = readGeometry();
			if (geom != null) {
				// For example, a MultiPoint containing a LineString element throws here rather
				// than returning a mixed collection.
				if (expectedClass != null && !expectedClass.isAssignableFrom(geom.getClass())) {
					throw new IOException("Invalid multi-geometry; found " + geom.getClass().getName()
							+ " instead of " + expectedClass.getName());
				}

				geoms.add(geom);
			}
		}

		return new MultiGeometry(srs, geoms);
	}

	private List<Point> readCoords(int dimSize, int size) throws IOException {
		List<Point> coords = new ArrayList<>();
		for (int ii = 0; ii < size; ii++) {
			coords.add(readPoint(dimSize));
		}
		return coords;
	}
}
