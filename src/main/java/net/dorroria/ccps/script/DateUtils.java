/*
 * Converts dates between java.util.Date, epoch milliseconds, ISO-8601 UTC strings, SQLite-style
 * UTC strings and a local 12-hour display form. Free-form strings are parsed by trying the
 * patterns in formats in order and keeping the first match. Shared SimpleDateFormat instances are
 * not thread-safe, so each use of one is either synchronized on it or done on a clone.
 */
package net.dorroria.ccps.script;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Provide helper functions applicable to Dates.
 */
public class DateUtils {

	private static final Logger LOG = LoggerFactory.IMPL;
	private static final Long MINUTES_IN_MS = 60 * 1000l;
	/**
	 * Both shared formatters are switched to UTC once in the static block below, so ISO and SQLite
	 * strings are written and read as UTC.
	 */
	private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final DateFormat SQLITE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		SQLITE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Order matters because DateFormat.parse needs only a matching prefix: full date-time patterns
	 * come before "yyyy-MM-dd", which would otherwise accept "2020-05-01 13:45:00" and drop the
	 * time. That string fails the first three patterns (no 'T', then no AM/PM marker) and parses
	 * with the fourth.
	 */
	private static String[] formats = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd hh:mm:ss a",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyy", "yyyy MM dd" };

	@ScriptCallable
	public static Date currentDate() {
		return new Date();
	}

	@ScriptCallable
	public static String currentDateString() {
		return toString(currentDate());
	}

	@ScriptCallable
	public static long currentTimeInMillis() {
		return System.currentTimeMillis();
	}

	@ScriptCallable
	public static Date currentTimeFromMillis(Double millis) {
		// The fractional part is truncated, so 1500.9 becomes 1500 ms; null gives null.
		return (millis == null) ? null : new Date(millis.longValue());
	}

	@ScriptCallable
	public static long timeInMillis(Date date) {
		return date.getTime();
	}

	@ScriptCallable
	public static Date addSeconds(Date date, int seconds) {
		// Changes the given Date in place and returns that same object, so the caller's reference
		// moves too; for example, 90 seconds adds 90000 ms.
		date.setTime(date.getTime() + seconds * 1000L);
		return date;
	}

	@ScriptCallable
	public static Boolean isBefore(Date firstDate, Date secondDate) {
		if (firstDate == null || secondDate == null) {
			return false;
		}
		return firstDate.before(secondDate);
	}

	@ScriptCallable
	public static Date getDateForString(String dateString) {
		Date date = null;

		if (dateString != null) {
			for (String format : formats) {
				// A timestamp marked Z is read in UTC. A null time zone leaves the other parsers on
				// the device default zone.
				date = getDateForStringUsingFormat(dateString, format.endsWith("'Z'") ? "UTC" : null, format);
				if (date != null) {
					break;
				}
			}
		}
		// Both null input and a string that matches no pattern end here, with a warning and a null
		// result.
		if (date == null) {
			LOG.warn(DateUtils.class, "Failed to getDateFromString:" + dateString);
		}
		return date;
	}

	@ScriptCallable
	public static Date getDateForString(String dateString, String timeZone) {
		Date date = null;

		if (dateString != null) {
			for (String format : formats) {
				// The caller's zone applies to every pattern, including the 'Z' one; a null zone
				// leaves all of them on the device default.
				date = getDateForStringUsingFormat(dateString, timeZone, format);
				if (date != null) {
					break;
				}
			}
		}
		if (date == null) {
			LOG.warn(DateUtils.class, "Failed to getDateFromString:" + dateString);
		}
		return date;
	}

	private static Date getDateForStringUsingFormat(String dateString, String timeZone, String format) {
		Date date = null;
		// A null format falls back to the full pattern search in the one-argument
		// getDateForString.
		if (format == null) {
			date = getDateForString(dateString);
		} else {
			if (dateString != null) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					if (timeZone != null) {
						sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
					}
					date = sdf.parse(dateString);
				} catch (ParseException e) {
					date = null;
				}
			}

		}
		return date;
	}

	/**
	 * This formatter has its own lock, separate from ISO_DATE_FORMAT; each use sets UTC inside
	 * that lock before formatting or parsing.
	 */
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static String getIsoDateString(Date date) {
		synchronized (isoDateFormat) {
			isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return isoDateFormat.format(date);
		}
	}

	@ScriptCallable
	public static String formatIsoDateString(String isoDateString) {
		try {
			synchronized (isoDateFormat) {
				isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date parsedDate = isoDateFormat.parse(isoDateString);
				// The UTC instant is rendered with Date.toLocaleString, that is, in the device's
				// default zone and locale.
				return parsedDate.toLocaleString();
			}
		} catch (ParseException e) {
			// Unparseable input is logged with a user alert and yields an empty string, not null.
			LOG.errorShowAlert(DateUtils.class, "Failed to format iso string:", e);
		}
		return "";

	}

	@ScriptCallable
	public static String formatDateAsString(Date date, String format) {
		if (date != null && format != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
			return simpleDateFormat.format(date);
		}
		return null;
	}

	@ScriptCallable
	public static String formatSQLiteDateString(String sqlLiteDateString) {
		return sqlLiteDateString;
	}

	@ScriptCallable
	public static Date fromSQLiteString(String sqlLiteDateString) {
		Date date = null;
		try {
			synchronized (SQLITE_DATE_FORMAT) {
				// Parsed as UTC because of the static block; a string that does not match gives
				// null.
				date = SQLITE_DATE_FORMAT.parse(sqlLiteDateString);
			}
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	/**
	 * Twelve-hour pattern in the default zone; the same pattern appears in formats, so
	 * getDateForString can read back strings produced by toString and currentDateString.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

	@ScriptCallable
	public static String toString(Date date) {
		if (date == null) {
			return null;
		}
		synchronized (simpleDateFormat) {
			return simpleDateFormat.format(date);
		}
	}

	@ScriptCallable
	public static String toIsoDateString(Date date) {
		String rval = null;
		if (date != null) {
			// Formats on a clone, so no lock on the shared formatter is needed; the clone keeps
			// its UTC zone.
			rval = ((DateFormat) ISO_DATE_FORMAT.clone()).format(date);
		}
		return rval;
	}

	@ScriptCallable
	public static Date fromIsoDateString(String isoDateString) {
		Date date;
		try {
			synchronized (ISO_DATE_FORMAT) {
				date = ISO_DATE_FORMAT.parse(isoDateString);
			}
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	@ScriptCallable
	public static String toSQLiteDateString(Date date) {
		String rval = null;
		if (date != null) {
			rval = ((DateFormat) SQLITE_DATE_FORMAT.clone()).format(date);
		}
		return rval;
	}
}
