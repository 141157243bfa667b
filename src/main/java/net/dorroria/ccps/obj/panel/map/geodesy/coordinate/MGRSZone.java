/*
 * Converts between MGRS grid strings and projected points, keeping the string in the mgrs field as
 * the only state of its own. Strings come in through the constructor or setMgrsString, which run
 * validateMgrsString first and then store an upper-cased, zero-padded copy. setPoint builds the
 * string from a UTM or polar (UPS) point plus its geodetic latitude and longitude, and getPoint
 * parses the stored string back into a point in the matching zone or polar SRS. getMgrs rewrites
 * the stored digits at the inherited precision, and toString, equals and hashCode all go through
 * it. A string must be set before getPoint is called.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import java.util.Locale;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * MGRS coordinate definition, held as an MGRS string. Strings starting with
 * A, B, Y or Z are polar (UPS) grid references; all others start with a UTM
 * zone number and a latitude band.
 */
public class MGRSZone extends UTMCoordinate {

	private static final long serialVersionUID = 26181440844874078L;

	private static final String[] MGRS_COL_ALPHABET = { "A", "B", "C", "D",
			"E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Eighteen column letters for polar strings, indexed from the west end for A and Y and from
	 * the east end for B and Z.
	 */
	private static final String[] MGRS_POLAR_COL_ALPHABET = { "A", "B", "C",
			"F", "G", "H", "J", "K", "L", "P", "Q", "R", "S", "T", "U", "X",
			"Y", "Z" };
	/**
	 * Used only by validation; it matches the first twenty entries of MGRS_COL_ALPHABET.
	 */
	private static final String[] MGRS_ROW_ALPHABET = { "A", "B", "C", "D",
			"E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S",
			"T", "U", "V" };

	/**
	 * Twenty latitude band letters accepted by validation.
	 */
	private static final String[] MGRS_LAT_BANDS = { "C", "D", "E", "F", "G",
			"H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X" };

	/**
	 * Stays null after the no-argument constructor until a string is set or setPoint runs.
	 */
	private String mgrs;
	
	/**
	 * Leaves mgrs null, so getPoint throws IllegalStateException until a string or point is
	 * supplied.
	 */
	public MGRSZone() {
		super(5);
	}

	/**
	 * @param mgrs String MGRS coordinate string
	 * @throws IllegalArgumentException String does not contain valid MGRS coordinate 
	 */
	public MGRSZone(final String mgrs) throws IllegalArgumentException {
		this();
		validateMgrsString(mgrs);
		// Validation upper-cases its own copy, so lower-case input passes and is stored
		// upper-cased here.
		this.mgrs = padMGRS(mgrs.toUpperCase(Locale.getDefault()));
	}


	/**
	 * Returns the stored string with easting and northing rescaled to five-digit meters and then
	 * cut to the precision, so "33UXP1234" at precision 5 gives "33UXP1200034000" and at precision
	 * 3 "33UXP120340".
	 */
	public String getMgrs() {
		int letterIndex = 0;
		int tempEasting = 0;
		int tempNorthing = 0;
		int tempLength = 0;

		// Looks for the index where the rest of the string splits into two numeric halves; a zone
		// digit also parses alone, but the span it starts still holds letters, so the second parse
		// fails and the loop moves on.
		for (int j = 0; j < mgrs.length(); j++) {
			try {
				Integer.parseInt(mgrs.substring(j, j + 1));
				// this is the first digit
				tempLength = (mgrs.length() - j) / 2;
				tempEasting = Integer.parseInt(mgrs.substring(j, j
						+ (mgrs.length() - j) / 2));
				tempNorthing = Integer.parseInt(mgrs.substring(j
						+ (mgrs.length() - j) / 2, mgrs.length()));
				break;
			} catch (NumberFormatException nfe) {
				// is still a string
			}
			// Only reached on a failed parse, so after the break it holds the index of the last
			// letter of the prefix.
			letterIndex = j;
		}

		// Each half is scaled to five digits, e.g. two digits "12" grow by a factor of 1,000 to
		// 12,000 meters.
		int expand = 5 - tempLength;

		for (int f = 0; f < expand; f++) {
			tempEasting *= 10;
			tempNorthing *= 10;
		}

		return mgrs.substring(0, letterIndex + 1) + formatMeters(tempEasting, false)
				+ formatMeters(tempNorthing, false);
	}

	public void setMgrsString(String mgrs) {
		// Validating before assigning leaves the previous string in place when the new one is
		// rejected.
		validateMgrsString(mgrs);
		this.mgrs = padMGRS(mgrs.toUpperCase(Locale.getDefault()));
	}

	/**
	 * Appends ten zeros when no digit follows the letters, so "33UXP" becomes "33UXP0000000000";
	 * zone digits before the first letter are not counted.
	 */
	private String padMGRS(final String mgrs) {
		boolean hitNonDigit = false;
		int indexOfDiff = mgrs.length() - 1;

		for (int i = 0; i < mgrs.length(); i++) {
			if (hitNonDigit == false && !Character.isDigit(mgrs.charAt(i))) {
				hitNonDigit = true;
			}

			// The first digit after a letter marks the easting start; indexOfDiff then points at
			// the letter before it.
			if (hitNonDigit && Character.isDigit(mgrs.charAt(i))) {
				indexOfDiff = i - 1;
				break;
			}
		}

		String padder = "0000000000";
		if (mgrs.length() - 1 == indexOfDiff) {
			return mgrs + padder;
		}

		return mgrs;
	}

	/**
	 * Boolean equivalent of @link {@link MGRSZone#validateMgrsString(String)}
	 * 
	 * @param mgrsString
	 *            the mgrs string
	 * @return true or false
	 */
	public static boolean validateMgrsStringTrueOrFalse(String mgrsString) {
		boolean result = false;
		try {
			validateMgrsString(mgrsString);
			result = true;
		} catch (final IllegalArgumentException ex) {
			// do nothing, already false
		}

		return result;
	}

	/**
	 * validateMgrsString validates the provided string against a set of standard rules.
	 * @param mgrsString MGRS Coordinate String for validation
	 * @throws IllegalArgumentException String does not contain valid MGRS coordinate 
	 */
	public final static void validateMgrsString(final String mgrsString)
			throws IllegalArgumentException {

		if (mgrsString == null) {
			throw new IllegalArgumentException(
					"MGRS string is invalid because it is null.");
		}
		String copy = mgrsString.toUpperCase(Locale.getDefault());
		final int strLen = copy.length();
		if (strLen < 3) {
			throw new IllegalArgumentException(
					"MGRS string too short, unable to validate: " + copy);
		}

		// Polar form: one pole/side letter, a column, a row, then up to ten digits split evenly.
		if (copy.startsWith("A") || copy.startsWith("B")
				|| copy.startsWith("Y") || copy.startsWith("Z")) {
			if (strLen - 3 > 10) {
				throw new IllegalArgumentException(
						"Polar MGRS string too long, unable to validate: "
								+ copy);
			}
			boolean badCol = true;
			for (final String tempCol : MGRS_POLAR_COL_ALPHABET) {
				if (copy.substring(1, 2).equals(tempCol)) {
					badCol = false;
					break;
				}
			}
			if (badCol) {
				throw new IllegalArgumentException(
						"MGRS string column character is illegal: " + copy);
			}
			badCol = true;
			// The polar row letter is checked against the full 24-letter list, not
			// MGRS_ROW_ALPHABET.
			for (final String tempRow : MGRS_COL_ALPHABET) {
				if (copy.substring(2, 3).equals(tempRow)) {
					badCol = false;
					break;
				}
			}
			if (badCol) {
				throw new IllegalArgumentException(
						"MGRS string row character is illegal: " + copy);
			}

			// An odd digit count cannot be split into equal easting and northing halves.
			if ((strLen - 3) % 2 != 0) {
				// northing and easting are unbalanced
				throw new IllegalArgumentException(
						"Unable to parse MGRS string as eastings/northings are of different lengths: "
								+ copy);
			}

			for (int i = 3; i < strLen; i++) {
				try {
					Integer.parseInt(copy.substring(i, i + 1));
				} catch (final NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"Unable to parse MGRS string as an easting/northing is non-numerical: "
									+ copy);
				}
			}

		} else {

			if (strLen < 4) {
				throw new IllegalArgumentException(
						"MGRS string too short, unable to validate: " + copy);
			}
			// Allows at most ten digits after a two-digit zone and three letters; with a one-digit
			// zone an eleventh digit passes here but fails the even-count check.
			if (strLen - 5 > 10) {
				throw new IllegalArgumentException(
						"MGRS string too long, unable to validate: " + copy);
			}

			int zoneNumber = -1;
			/* get zone number */
			try {
				// A second character that is a letter makes this parse fail, so the one-digit
				// attempt below decides the zone.
				zoneNumber = Integer.parseInt(copy.substring(0, 2));
			} catch (final NumberFormatException nfe) {
				// move on - two digit zone not found.
			}
			int zoneDigits = -1;
			if (zoneNumber == -1) {
				try {
					zoneNumber = Integer.parseInt(copy.substring(0, 1));
					zoneDigits = 1;
				} catch (final NumberFormatException nfe) {
					// move on - one digit zone not found.
				}
			} else {
				zoneDigits = 2;
			}

			// This also rejects strings without leading zone digits, where zoneNumber stays -1.
			if (zoneNumber <= 0 || zoneNumber > 60) {
				throw new IllegalArgumentException(
						"MGRS string does not have a legal zone: " + copy);
			}
			boolean badBand = true;
			// zoneDigits is 1 or 2 here because a zone of -1 was rejected above, so the band sits
			// right after the zone.
			final String band = copy.substring(zoneDigits, zoneDigits + 1);
			for (final String knownBand : MGRS_LAT_BANDS) {
				if (band.equals(knownBand)) {
					badBand = false;
					break;
				}
			}
			if (badBand) {
				throw new IllegalArgumentException(
						"Unable to parse MGRS string as the latitude band is illegal: "
								+ copy);
			}
			boolean badCol = true;
			final String col = copy.substring(zoneDigits + 1, zoneDigits + 2);
			for (final String tempCol : MGRS_COL_ALPHABET) {
				if (col.equals(tempCol)) {
					badCol = false;
					break;
				}
			}
			if (badCol) {
				throw new IllegalArgumentException(
						"MGRS string column character is illegal: " + copy);
			}
			badCol = true;
			// Guards the row substring: with a two-digit zone a four-character string has no row
			// letter.
			if (strLen < zoneDigits + 3) {
				throw new IllegalArgumentException(
						"MGRS string too short, unable to validate: " + copy);
			}
			final String row = copy.substring(zoneDigits + 2, zoneDigits + 3);
			for (final String tempRow : MGRS_ROW_ALPHABET) {
				if (row.equals(tempRow)) {
					badCol = false;
					break;
				}
			}
			if (badCol) {
				throw new IllegalArgumentException(
						"MGRS string row character is illegal: " + copy);
			}

			// Digits begin after the zone and three letters.
			int startNums = -1;
			if (zoneDigits == 2) {
				startNums = 5;
			} else {
				startNums = 4;
			}
			if ((strLen - startNums) % 2 != 0) {
				// northing and easting are unbalanced
				throw new IllegalArgumentException(
						"Unable to parse MGRS string as eastings/northings are of different lengths: "
								+ copy);
			}

			for (int i = startNums; i < strLen; i++) {
				try {
					Integer.parseInt(copy.substring(i, i + 1));
				} catch (final NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"Unable to parse MGRS string an easting/northing is non-numerical: "
									+ copy);
				}
			}
		}

	}
	
	/**
	 * Maps a 100 km northing count to a row letter cycling every twenty rows, shifted by five in
	 * even zones: row 53 gives "P" in an odd zone and "T" in an even one.
	 */
	private static String getMGRSRow(final int row, boolean evenZone) {
		int offset = 0;
		
		if (evenZone) {
			offset = 5;
		}
		return MGRS_COL_ALPHABET[((row + offset) % 20)];
	}
	
	/**
	 * Returns the position in the 24-letter list or -1 when the letter is absent.
	 */
	private static int getMGRSIndex(final String row) {

		for (int i = 0; i < MGRS_COL_ALPHABET.length; i++) {
			if (MGRS_COL_ALPHABET[i].equals(row)) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Picks one of three eight-letter sets (A-H, J-R, S-Z) by offset; offset 2 and col 3 give
	 * index 19, "V". Values outside 0..7 yield "?".
	 */
	private static String getMGRSCol(final int col, final int offset) {
		if (col >= 0 && col <= 7) {
			return MGRS_COL_ALPHABET[(offset << 3) + col];
		}

		return "?";
	}
	
	/**
	 * Rounds the point to whole meters, then builds a polar string above 84 degrees north or below
	 * 80 south, otherwise a zone string from the zone, band, column, row and five-digit
	 * remainders.
	 */
	@Override
	public void setPoint(Point utmPoint, Point geodectic) {
		double utmNorth = utmPoint.getY();
		double utmEast = utmPoint.getX();
		
		utmNorth = Math.floor(utmNorth + 0.5d);
		utmEast = Math.floor(utmEast + 0.5d);

		// Integer division gives whole 100 km squares, e.g. easting 450,000 gives col 4 and a
		// remainder of 50,000.
		int row = (int) utmNorth / ((int) 100000.00d);
		int col = (int) utmEast / ((int) 100000.00d);

		double northRemaining = utmNorth - (100000.00d * row);
		double eastRemaining = utmEast - (100000.00d * col);

		/*
		 * Polar Coordinates (UPS)
		 */
		final double aLat = geodectic.getY();
		final StringBuilder tempMGRS = new StringBuilder();
		if (aLat > 84.00d) {
			int howMany;
			if (utmEast < 2000000.00d) {
				tempMGRS.append("Y");
				// West of the 2,000,000 m origin columns are counted back from the end of the
				// polar list: easting 1,950,000 gives howMany 0 and "Z".
				howMany = (int) (2000000.00d - utmEast) / ((int) 100000.00d);
				tempMGRS.append(MGRS_POLAR_COL_ALPHABET[MGRS_POLAR_COL_ALPHABET.length
						- (howMany + 1)]);
			} else {
				tempMGRS.append("Z");
				howMany = (int) (utmEast - 2000000.00d) / ((int) 100000.00d);
				tempMGRS.append(MGRS_POLAR_COL_ALPHABET[howMany]);
			}

			/*
			 * Check northing
			 */
			if (utmNorth > 2000000.00d) {
				// Row letters start at H (index 7) north of the origin and count down from G below
				// it; 2,050,000 gives "H", 1,950,000 gives "G".
				howMany = (int) (utmNorth - 2000000.00d) / ((int) 100000.00d);
				tempMGRS.append(MGRS_COL_ALPHABET[howMany + 7]);
			} else {
				howMany = (int) (2000000.00d - utmNorth) / ((int) 100000.00d);
				tempMGRS.append(MGRS_COL_ALPHABET[6 - howMany]);
			}

			// The polar parts are always written with five digits each, regardless of precision.
			tempMGRS.append(formatMeters(utmEast % 100000.00d, true)
					+ formatMeters(utmNorth % 100000.00d, true));
			this.mgrs = tempMGRS.toString();
		} else if (aLat < -80.00d) {
			int howMany;
			if (utmEast < 2000000.00d) {
				tempMGRS.append("A");
				howMany = (int) (2000000.00d - utmEast) / ((int) 100000.00d);
				tempMGRS.append(MGRS_POLAR_COL_ALPHABET[MGRS_POLAR_COL_ALPHABET.length
						- (howMany + 1)]);
			} else {
				tempMGRS.append("B");
				howMany = (int) (utmEast - 2000000.00d) / ((int) 100000.00d);
				tempMGRS.append(MGRS_POLAR_COL_ALPHABET[howMany]);
			}

			/*
			 * Check northing
			 */
			if (utmNorth > 2000000.00d) {
				howMany = (int) (utmNorth - 2000000.00d) / ((int) 100000.00d);
				// The southern pole centers its rows on N (index 12) and M (index 11) instead of H
				// and G.
				tempMGRS.append(MGRS_COL_ALPHABET[howMany + 12]);
			} else {
				howMany = (int) (2000000.00d - utmNorth) / ((int) 100000.00d);
				tempMGRS.append(MGRS_COL_ALPHABET[11 - howMany]);
			}

			tempMGRS.append(formatMeters((int) Math
					.floor((utmEast % 100000) + 0.5d), true)
					+ formatMeters((int) Math.floor((utmNorth % 100000) + 0.5d),
							true));
			this.mgrs = tempMGRS.toString();

		} else {

			// geodectic supplies latitude as Y and longitude as X for the zone and band lookups.
			int zoneNumber = UTM.getUTMZone(geodectic.getY(), geodectic.getX());
			// Column squares start at 100 km easting, so col - 1 maps 100,000 to the first letter;
			// zone 33 uses set 2, giving "V" for easting 450,000.
			String utmCol = getMGRSCol(col - 1, ((zoneNumber - 1) % 3));
			final String utmBand = UTMCoordinate.getLatZone(geodectic.getY(), geodectic.getX());

			// Either lookup reporting "?" means the point cannot be expressed in this zone.
			if (utmCol.equals("?") || utmBand.equals("?")) {
				throw new IllegalArgumentException("MGRS out of bounds");
			}

			final String utmRow = getMGRSRow(row, (zoneNumber % 2) == 0);
			this.mgrs = zoneNumber + utmBand + utmCol + utmRow
					+ formatMeters(eastRemaining, true)
					+ formatMeters(northRemaining, true);
		}
	}
	
	/**
	 * Parses the stored string: polar strings become UPS eastings and northings around the
	 * 2,000,000 m origin, zone strings become UTM coordinates in the zone's SRS.
	 */
	@Override
	public Point getPoint() {
		if (mgrs == null) {
			throw new IllegalStateException("The MGRS string must be set before converting it into a point.");
		}
		
		int mgrsLen = mgrs.length();
		if (mgrs.startsWith("A")
				|| mgrs.startsWith("B")
				|| mgrs.startsWith("Y")
				|| mgrs.startsWith("Z")) {
			final String utmCol = new String(new char[] { mgrs.charAt(1) });
			final String utmRow = new String(new char[] { mgrs.charAt(2) });
			// An odd leftover digit is ignored by the halving; e.g. four digits give two per half,
			// each scaled by 1,000.
			final int digitsPerHalf = (mgrsLen - 3) / 2;

			int tempEast;
			int tempNorth;
			if (digitsPerHalf != 0) {
				tempEast = Integer.parseInt(mgrs.substring(3, digitsPerHalf + 3));
				tempNorth = Integer.parseInt(mgrs.substring(digitsPerHalf + 3,
						(digitsPerHalf * 2) + 3));
				tempEast *= Math.pow(10, 5 - digitsPerHalf);
				tempNorth *= Math.pow(10, 5 - digitsPerHalf);
			} else {

				tempEast = 0;
				tempNorth = 0;

			}
			// Position of the column letter in the polar list, used for the 100 km offset from the
			// origin.
			int howManyCol = 0;
			for (final String tempCol : MGRS_POLAR_COL_ALPHABET) {
				if (utmCol.equals(tempCol)) {
					break;
				}
				howManyCol++;
			}
			double utmEast;
			if (mgrs.startsWith("B") || mgrs.startsWith("Z")) {
				utmEast = 2000000.00d + ((100000 * howManyCol) + tempEast);
			} else {
				// Inverse of setPoint's westward count: column "Z" (index 17) with 50,000 gives
				// 2,000,000 - 0 - 50,000 = 1,950,000.
				utmEast = 2000000.00d
						- (MGRS_POLAR_COL_ALPHABET.length - 1 - howManyCol)
						* 100000 - (100000.00d - tempEast);
			}

			double utmNorth;
			if (mgrs.startsWith("Y") || mgrs.startsWith("Z")) {
				int howMany = 0;
				for (final String tempRow : MGRS_COL_ALPHABET) {
					if (tempRow.equals(utmRow)) {
						break;
					}
					howMany++;
				}

				if (howMany >= 7) {
					utmNorth = 2000000.00d + ((howMany - 7) * 100000.00d)
							+ tempNorth;
				} else {
					// For rows below H, "G" (index 6) gives 1,400,000 + 600,000 - 100,000 + north,
					// i.e. 1,900,000 plus the remainder.
					utmNorth = 1400000.00d + (howMany * 100000.00d)
							- (100000.00d - tempNorth);
				}
			} else {
				int howMany = 0;
				for (final String tempRow : MGRS_COL_ALPHABET) {
					if (tempRow.equals(utmRow)) {
						break;
					}
					howMany++;
				}
				if (howMany >= 12) {
					utmNorth = 2000000.00d + ((howMany - 12) * 100000.00d)
							+ tempNorth;
				} else {
					utmNorth = 900000.00d + (howMany * 100000.00d)
							- (100000.00d - tempNorth);
				}
			}
			// A and B map to the south polar SRS code, Y and Z to the north one.
			Point temp = new Point(SRS.valueOf(mgrs.startsWith("A") || mgrs.startsWith("B") ? "EPSG:32761" : "EPSG:32661"));
			temp.setX(utmEast);
			temp.setY(utmNorth);
			return temp;
		} else {
			// starts with a zone number and latitude band
			String subStr = mgrs;
			int offset = 1;
			// A digit in the second place means a two-digit zone, moving the band, column and row
			// one place right.
			if (subStr.charAt(1) >= '0' && subStr.charAt(1) <= '9') {
				// two-digit zone
				offset++;
			}

			int zoneNumber = Integer.parseInt(subStr.substring(0, offset));
			String latZone = subStr.substring(offset, offset + 1);
			String utmCol = subStr.substring(offset + 1, offset + 2);
			String utmRow = subStr.substring(offset + 2, offset + 3);

			subStr = subStr.substring(offset + 3);
			offset = 0;

			int tempFirstBand = UTMCoordinate.getLatZoneIndex(latZone);
			int utmFirstCol = getMGRSIndex(utmCol);
			final int utmFirstRow = getMGRSIndex(utmRow);

			if (utmFirstCol == -1) {
				throw new IllegalArgumentException(
						"The MGRS column " + utmCol + " is unknown.");
			}

			if (utmFirstRow == -1) {
				throw new IllegalArgumentException("The MGRS row " + utmRow
						+ " is unknown.");
			}

			// Band index times eight degrees above -80 gives the base latitude, e.g. index 13
			// gives 24.
			final double tempLat = ((tempFirstBand) << 3) - 80.00d;
			final double aLon = UTM.getUTMZoneCenterLon(zoneNumber);

			// 100km row offset
			int tempSouthing = utmFirstRow;
			// Undoes getMGRSRow's shift of five: adding fifteen mod twenty restores the count, so
			// "T" (18) in an even zone becomes 13.
			if ((zoneNumber % 2) == 0) {
				// even bands are offset
				tempSouthing = (tempSouthing + 15) % 20;
			}

			tempSouthing *= 100000;

			// northing at the band's base latitude, used to place the row in the right 2000km cycle
			SRS srs = SRS.EPSG4326;
			Point temp = new Point(srs);
			temp.setX(aLon);
			temp.setY(tempLat);

			// The row letter repeats every 2,000,000 m, so the northing at the band's base
			// latitude shows which cycle is meant.
			Point reprojected = (Point) ProjectionManager.doReproject(temp,
					"AUTO:42001");
			double realSouthing = reprojected.getY();
			// The margin lets a square that straddles the band's base latitude still resolve into
			// the band's own cycle.
			if (tempLat > 0.0d) {
				realSouthing -= 100000.00d;
			} else {
				realSouthing -= 150000.00d;
			}

			// Example: base northing 5,320,000 less 100,000 gives 5,220,000, and 1,300,000 climbs
			// to 5,300,000.
			while (tempSouthing < realSouthing) {
				tempSouthing += 2000000;
			}

			// Removes the three-zone column set, the same set as setPoint's (zoneNumber - 1) % 3;
			// zone 33 turns "V" (19) into 3.
			utmFirstCol -= (((zoneNumber + 2) % 3) << 3);

			// A letter from another zone's set lands outside 0..7 and is rejected.
			if (utmFirstCol < 0 || utmFirstCol > 7) {
				throw new IllegalArgumentException(
						"MGRS column appears to be invalid for grid "
								+ zoneNumber + latZone);
			}

			// Halves the remaining digits; multiplier then scales each half to meters, e.g. three
			// digits give 100.
			final int digitsPerHalf = subStr.length() >> 1;

			double multiplier = 1.00d;

			int f = 0;
			while (f < (5 - digitsPerHalf)) {
				multiplier *= 10;
				f++;
			}

			int TempEast;
			if (digitsPerHalf == 0) {
				TempEast = 0;
			} else {
				// Column 3 is the fourth square, so easting starts at 400,000 before the scaled
				// digits are added.
				TempEast = (utmFirstCol + 1)
						* 100000
						+ (Integer.parseInt(subStr.substring(offset, offset
								+ digitsPerHalf)) * (int) multiplier);
				offset += digitsPerHalf;
			}
			int TempNorth;
			if (digitsPerHalf == 0) {
				TempNorth = 0;
			} else {
				TempNorth = tempSouthing
						+ (Integer.parseInt(subStr.substring(offset, offset
								+ digitsPerHalf)) * (int) multiplier);
				offset += digitsPerHalf;
			}

			// The hemisphere comes from the band's base latitude, so bands from 0 degrees north
			// use the northern zone SRS.
			temp = new Point(SRS.valueOf(UTM.getSRSFromZone(zoneNumber, tempLat >= 0.0d)));
			temp.setX(Double.valueOf(TempEast));
			temp.setY(Double.valueOf(TempNorth));
			return temp;
		}

	}

	
	/**
	 * Formats a meter value with the coordinate's precision.
	 *
	 * @param orig the value in meters
	 * @param full true to always use five digits
	 * @return the string
	 */
	private String formatMeters(final double orig, final boolean full) {

		// Full output always uses five digits; otherwise precision 0 returns an empty string and a
		// precision outside 0..5 falls back to five.
		int places = 5;
		if (!full) {
			if (precision == 0) {
				return "";
			}
			places = (precision >= 0 && precision <= 5) ? precision : 5;
		}

		// divisor is 10^(5 - places): 80,400 at precision 3 is cut to 804. Short results are
		// left-padded, so 1,234 at five places becomes "01234".
		int divisor = 1;
		int i = 0;
		while (i < 5 - places) {
			i++;
			divisor *= 10;
		}

		String temp = String.valueOf((int) Math.floor(orig / divisor));
		i = temp.length();
		while (i < places) {
			temp = "0" + temp;
			i++;
		}

		return temp;
	}

	@Override
	public String toString() {
		return getMgrs();
	}

	@Override
	public String toHtml() {
		return toString();
	}
	
	/**
	 * Copies the string and precision; a bias that points to this object is not cloned, since
	 * cloning it would call this method again without end.
	 */
	@Override
	public Object clone() {
		final MGRSZone newCoord = new MGRSZone();
		newCoord.mgrs = this.mgrs;
		newCoord.precision = this.precision;
		if (this.bias != this) {
			newCoord.bias = (Coordinate) this.bias.clone();
		}
		return newCoord;
	}

	/**
	 * Two MGRSZone values count as equal when their hash codes match, which combine precision, the
	 * formatted string and the bias.
	 */
	@Override
	public boolean equals(final Object obj) {

		return obj == this
				|| (obj instanceof MGRSZone && obj.hashCode() == this
						.hashCode());
	}

	/**
	 * Hashes getMgrs() rather than the raw field, so "33UXP1234" and "33UXP1200034000" hash alike
	 * at precision 5; a self-referencing bias is skipped to avoid endless recursion.
	 */
	@Override
	public int hashCode() {
		int hash = 6853;
		hash = hash + this.precision;
		hash = hash * 89 + getMgrs().hashCode();
		if (this.bias != this) {
			hash = hash * 89 + this.bias.hashCode();
		}
		return hash;
	}

}
