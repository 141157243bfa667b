/*
 * Holds a multi-band pixel grid in memory as one flat row-major array per band, in the Java type
 * matching the RasterBandDataType given to the constructor. The constructor checks sizes and
 * allocates only that type's arrays. getIntPixel reads each band through getBandPixel, which
 * widens any type to double, while getFloatPixel reads the float arrays directly.
 */
package net.dorroria.ccps.graphics;

import java.io.UnsupportedEncodingException;

public final class AndroidRaster implements Raster {

	/**
	 * Picks which band arrays were allocated; the others stay null, so every read must match this
	 * value.
	 */
	RasterBandDataType dataType = RasterBandDataType.Unknown;
	byte[][] byteBands;
	long[][] uInt32Bands;
	int[][] uInt16Bands;
	short[][] int16Bands;
	int[][] intBands;
	float[][] floatBands;
	double[][] doubleBands;
	int width;
	int height;

	public AndroidRaster(int numBands, RasterBandDataType type, int width, int height) throws UnsupportedEncodingException {

		dataType = type;

		// Non-positive band counts and sizes throw ArrayIndexOutOfBoundsException.
		if (numBands <= 0) {
			throw new ArrayIndexOutOfBoundsException("numBands : " + numBands);
		}

		if (height <= 0) {
			throw new ArrayIndexOutOfBoundsException("height : " + height);
		} else {
			this.height = height;
		}

		if (width <= 0) {
			throw new ArrayIndexOutOfBoundsException("width : " + width);
		} else {
			this.width = width;
		}

		// Each band holds width * height samples, so 3 bands at 4 x 2 give three arrays of 8.
		// Unknown reaches the default and throws.
		switch (type) {
		case Byte:
			byteBands = new byte[numBands][width * height];
			break;
		case Float32:
			floatBands = new float[numBands][width * height];
			break;
		case Float64:
			doubleBands = new double[numBands][width * height];
			break;
		case Int32:
			intBands = new int[numBands][width * height];
			break;
		case Int16:
			int16Bands = new short[numBands][width * height];
			break;
		case UInt16:
			uInt16Bands = new int[numBands][width * height];
			break;
		case UInt32:
			uInt32Bands = new long[numBands][width * height];
			break;
		default:
			throw new UnsupportedEncodingException("Unsupported Encoding : " + type);
		}
	}

	@Override
	public final int[] getIntPixel(int xPixel, int yPixel) {
		// Returned as null unless the raster is Int32 or UInt16.
		int[] bandInfo = null;
		if (dataType == RasterBandDataType.Int32) {
			bandInfo = new int[intBands.length];
			for (int band = 0; band < intBands.length; band++) {
				try {
					// Casting back from double is exact, since every int fits in a double's 53-bit
					// mantissa.
					bandInfo[band] = (int) getBandPixel(xPixel, yPixel, band);
				} catch (UnsupportedEncodingException e) {
					// this exception wont come into place. Thrown for generic
					// case when type is not supported.
					return null;
				}
			}
		} else if (dataType == RasterBandDataType.UInt16) {
			bandInfo = new int[uInt16Bands.length];
			for (int band = 0; band < uInt16Bands.length; band++) {
				try {
					bandInfo[band] = (int) getBandPixel(xPixel, yPixel, band);
				} catch (UnsupportedEncodingException e) {
					// this exception wont come into place. Thrown for generic
					// case when type is not supported.
					return null;
				}
			}
		}
		return bandInfo;
	}

	@Override
	public final float[] getFloatPixel(int xPixel, int yPixel) {
		// There is no dataType check here, so the raster must be Float32.
		float[] bandInfo = new float[floatBands.length];
		for (int band = 0; band < bandInfo.length; band++) {
			// The index is width * y + x, so at width 4, pixel (1, 2) is element 9.
			bandInfo[band] = floatBands[band][(width * yPixel) + xPixel]; 
		}
		return bandInfo;
	}

	// private

	private double getBandPixel(int x, int y, int band) throws UnsupportedEncodingException {

		// Starts at 0 and takes the sample from the array that dataType selects; Byte samples come
		// out signed, from -128 to 127.
		double value = 0;

		if (dataType == RasterBandDataType.Float32) {
			value = floatBands[band][(width * y) + x]; 
		} else if (dataType == RasterBandDataType.Float64) {
			value = doubleBands[band][(width * y) + x];
		} else if (dataType == RasterBandDataType.Int32) {
			value = intBands[band][(width * y) + x];
		} else if (dataType == RasterBandDataType.UInt32) {
			value = uInt32Bands[band][(width * y) + x]; 
		} else if (dataType == RasterBandDataType.UInt16) {
			value = uInt16Bands[band][(width * y) + x]; 
		} else if (dataType == RasterBandDataType.Int16) {
			value = int16Bands[band][(width * y) + x]; 
		} else if (dataType == RasterBandDataType.Byte) {
			value = byteBands[band][(width * y) + x]; 
		} else {
			throw new UnsupportedEncodingException("The raster contains info other than supported data types");
		}

		return value;
	}

}
