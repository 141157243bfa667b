/*
 * Static string helpers, most exposed to scripts through @ScriptCallable, for comparing,
 * splitting, trimming and formatting text, plus formatters for byte counts, durations and map
 * points. Many methods answer a null argument with null, false, 0 or an empty list, while others
 * pass it straight to String methods. Both script-facing duration forms compute a millisecond span
 * and hand it to the three-argument form, which recurses on remainders. The only shared state is a
 * DecimalFormat used under a lock.
 */
package net.dorroria.ccps.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.CCPSStringBuilder;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.DateUtils;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringUtils {
    /**
     * Up to two decimals with trailing zeros dropped, so 1.50 prints as 1.5; DecimalFormat is not
     * thread-safe, hence the lock in generateFileSizeString.
     */
    private static final DecimalFormat fileSizeDecFormatter = new DecimalFormat("0.##");

    @ScriptCallable
    public static String replaceAll(String string, String regex, String replacement) {
        String replaced = null;
        if (string != null && regex != null && replacement != null) {
            // Both arguments follow regex rules, so $ and backslash in replacement are special;
            // any null argument gives null.
            replaced = string.replaceAll(regex, replacement);
        }
        return replaced;
    }

    @ScriptCallable
    public static boolean isEmpty(String obj) {
        return obj == null || obj.trim().equals("");
    }

    @ScriptCallable
    public static CCPSStringBuilder newStringBuilder() {
        return new CCPSStringBuilder();
    }

    @ScriptCallable
    public static boolean isEqual(String string1, String string2) {
        // Two nulls compare unequal here.
        return string1 != null && string2 != null && string1.equals(string2);
    }

    @ScriptCallable
    public static boolean isEqualIgnoreCase(String string1, String string2) {
        return string1 != null && string2 != null && string1.equalsIgnoreCase(string2);
    }

    @ScriptCallable
    public static String toString(Object obj) {
        return obj != null ? obj.toString() : null;
    }

    @ScriptCallable
    public static boolean toBoolean(Object obj) {
        if (obj != null) {
            String str = obj.toString();
            if (str != null && !str.equals("")) {
                // Only "1" and a case-insensitive "true" give true; "yes" or " true" give false.
                return str.equals("1") ? true : Boolean.valueOf(str);
            }
        }
        return false;
    }

    @ScriptCallable
    public static boolean startsWith(String fullString, String prefix) {
        // Only fullString is trimmed, so " abc" starts with "a".
        return fullString != null && prefix != null && fullString.trim().startsWith(prefix);
    }

    @ScriptCallable
    public static boolean endsWith(String fullString, String suffix) {
        //TODO: NPE here is possible
        return fullString.trim().endsWith(suffix);
    }

    @ScriptCallable
    public static String splitReturnEnd(String string, String regex) {
        String[] parts = string.split(regex);
        // String.split drops trailing empty parts, so "a/b/" on "/" gives "b"; input of delimiters
        // only, such as "/", splits to an empty array and yields null.
        return parts.length > 0 ? parts[parts.length - 1] : null;
    }

    @ScriptCallable
    public static String splitReturnBeginning(String string, String regex) {
        String[] parts = string.split(regex);
        // Leading empty parts are kept, so "/a" on "/" gives the empty string.
        return parts.length > 0 ? parts[0] : null;
    }

    @ScriptCallable
    public static boolean contains(String string, String value) {
        // Both sides are lower-cased with the default locale for a case-insensitive match.
        return string != null && value != null && string.toLowerCase().contains(value.toLowerCase());
    }

    @ScriptCallable
    public static String toLowerCase(String string) {
        return string.toLowerCase();
    }

    @ScriptCallable
    public static String truncateString(String inString, int maxChars) {
        String truncateStr = "...";
        // Kept text plus the dots fills exactly maxChars: a 14-character string with maxChars 10
        // keeps 7 characters and ends in "...".
        int keep = maxChars - truncateStr.length();
        return inString != null && inString.length() > maxChars ?
                inString.substring(0, keep) + truncateStr : inString;
    }

    @ScriptCallable
    public static String subString(String string, int start) {
        return string.substring(start);
    }

    @ScriptCallable
    public static int stringLength(String string) {
        return string == null ? 0 : string.length();
    }

    @ScriptCallable
    public static String subString(String string, int start, int finish) {
        // finish is exclusive: ("abcdef", 1, 3) gives "bc".
        return string.substring(start, finish);
    }

    @ScriptCallable
    public static String concat(String string1, String string2) {
        // Concatenation turns a null argument into the text "null".
        return string1 + string2;
    }

    @ScriptCallable
    public String removeNewlines(String str) {
        // Only line feeds are removed; carriage returns stay.
        return str.replaceAll("\n", "");
    }

    @ScriptCallable
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    @ScriptCallable
    public static String unescapeHtml(String string) {
        return StringEscapeUtils.unescapeHtml4(string);
    }

    @ScriptCallable
    public static String generateFileSizeString(long fileSizeInBytes) {
        String fileSizeString;
        synchronized (fileSizeDecFormatter) {
            // Decimal units of 1000: 1,536,000 bytes lands in the MB band as 1.54 MB; anything
            // under 1000, negatives included, prints as a whole byte count.
            if (fileSizeInBytes < 1000) {
                fileSizeString = fileSizeInBytes + " bytes";
            } else if (fileSizeInBytes < 1000000) {
                fileSizeString = fileSizeDecFormatter.format(fileSizeInBytes / 1000.0) + " KB";
            } else if (fileSizeInBytes < 1000000000) {
                fileSizeString = fileSizeDecFormatter.format(fileSizeInBytes / 1000000.0) + " MB";
            } else if (fileSizeInBytes < 1000000000000l) {
                fileSizeString = fileSizeDecFormatter.format(fileSizeInBytes / 1000000000.0) + " GB";
            } else if (fileSizeInBytes < 1000000000000000l) {
                fileSizeString = fileSizeDecFormatter.format(fileSizeInBytes / 1000000000000.0) + " TB";
            } else {
                fileSizeString = fileSizeDecFormatter.format(fileSizeInBytes / 1000000000000000.0) + " PB";
            }
        }
        return fileSizeString;
    }

    @ScriptCallable
    public static String generateDurationString(String endDateStr) {
        String s;
        // Blank means no end date; a string for which DateUtils.getDateForString returns null
        // gives an empty string.
        if (endDateStr == null || endDateStr.trim().equals("")) {
            s = "Never";
        } else {
            Date endDate = DateUtils.getDateForString(endDateStr);
            if (endDate != null) {
                long time = endDate.getTime() - System.currentTimeMillis();
                // Remaining time is spelled out down to seconds, with under a second shown as "< 1
                // second".
                s = time <= 0 ? "Expired" : generateDurationString(time, true, true);
            } else {
                s = "";
            }
        }
        return s;
    }

    @ScriptCallable
    public static String generateDurationString(long startTime) {
        // Elapsed time since startTime, largest unit only: 5,400,000 ms reads "1 hour".
        return generateDurationString(System.currentTimeMillis() - startTime, false, true);
    }

    /**
     * Picks the largest unit whose band holds duration, with a month as 30 days and a year as 365.
     * With specificToSeconds the remainder recurses with roundSeconds off, so 3,725,000 ms gives
     * "1 hour", then 125,000 ms as "2 minutes", then 5,000 ms as "5 seconds". Zero or negative
     * input becomes 1 ms: "< 1 second" with roundSeconds, empty without.
     */
    public static String generateDurationString(long duration, boolean specificToSeconds, boolean roundSeconds) {
        if (duration <= 0) {
            duration = 1;
        }
        String durationString = "";
        if (duration < 60000) {
            long seconds = duration / 1000;
            if (seconds == 0 && roundSeconds) {
                seconds = 1;
                durationString = "< ";
            }
            if (seconds > 0) {
                durationString += seconds + " second" + (seconds > 1 ? "s" : "");
            }
        } else if (duration < 3600000) {
            long minutes = duration / 60000;
            durationString += minutes + " minute" + (minutes > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 60000, specificToSeconds, false);
            }
        } else if (duration < 86400000) {
            long hours = duration / 3600000;
            durationString += hours + " hour" + (hours > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 3600000, specificToSeconds,
                        false);
            }
        } else if (duration < 604800000) {
            long days = duration / 86400000;
            durationString += days + " day" + (days > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 86400000, specificToSeconds,
                        false);
            }
        } else if (duration < 2592000000L) {
            long weeks = duration / 604800000;
            durationString += weeks + " week" + (weeks > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 604800000, specificToSeconds,
                        false);
            }
        } else if (duration < 31536000000L) {
            long months = duration / 2592000000L;
            durationString += months + " month" + (months > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 2592000000L, specificToSeconds,
                        false);
            }
        } else {
            long years = duration / 31536000000L;
            durationString += years + " year" + (years > 1 ? "s" : "");
            if (specificToSeconds) {
                durationString += " " + generateDurationString(duration % 31536000000L, specificToSeconds,
                        false);
            }
        }
        return durationString;
    }

    public static StringBuilder clear(StringBuilder stringBuilder) {
        // Keeps the allocated capacity and returns the same builder for chaining.
        stringBuilder.setLength(0);
        return stringBuilder;
    }

    /**
     * Latitude comes from getY and longitude from getX, each rounded half-up to at most five
     * decimals, its minus sign swapped for a hemisphere letter after the DEGREES character, so y
     * 12.25 and x -0.5 give 12.25 then DEGREES then N, and 0.5 then DEGREES then W.
     */
    public static String generateLocationString(Point location) {
        Character DEGREES = 0xB0;
        // Built per call, so it needs no lock.
        DecimalFormat df = new DecimalFormat("###.#####");
        df.setRoundingMode(RoundingMode.HALF_UP);
        String lat = df.format(location.getY());
        String lon = df.format(location.getX());
        if (lon.startsWith("-")) {
            lon = lon.substring(1, lon.length()) + DEGREES + " W";
        } else {
            lon += DEGREES + " E";
        }
        if (lat.startsWith("-")) {
            lat = lat.substring(1, lat.length()) + DEGREES + " S";
        } else {
            lat += DEGREES + " N";
        }
        return String.format("%s, %s", lat, lon);
    }

    @ScriptCallable
    public static List<String> parseCommaSeparatedString(String string) {
        // Whitespace around commas is consumed and trailing empty items dropped, so " a , b,c,"
        // gives [" a", "b", "c"]. The Arrays.asList result is fixed-size, unlike the ArrayList for
        // null or empty input.
        return string == null || string.isEmpty() ? new ArrayList<String>() :
                Arrays.asList(string.split("\\s*,\\s*"));
    }

    @ScriptCallable
    public static List<String> splitAsResizableList(String string, String regex) {
        // Copied into an ArrayList so callers may add and remove items.
        return string == null || string.isEmpty() ? new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(string.split(regex)));
    }

    @ScriptCallable
    public static String stripLastCharacters(String str, int count) {
        // ("report.csv", 4) gives "report".
        return str.substring(0, str.length() - count);
    }

    @ScriptCallable
    public static String sanitizeForFilename(String str) {
        // Keeps ASCII letters, digits, dot, underscore and hyphen: "my file (1).txt" becomes
        // "myfile1.txt".
        return str.replaceAll("[^a-zA-Z0-9._-]", "");
    }
}
