/*
 * Builds file names from a template containing {key} placeholders. getParameters collects the
 * distinct keys in order of first appearance and skips the counter slot {++}. The caller fills in
 * each parameter's value and passes the same set to getName. getName substitutes the values, and
 * if a counter is supplied it turns the name into a regex and numbers the name from the count of
 * existing matches.
 */
package net.dorroria.ccps.script;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileRenamer {
    /**
     * Lazily matches the shortest {...} whose opening and closing braces are not preceded by a
     * backslash; group 1 is the key, e.g. "{date}" gives "date".
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("(?<!\\\\)\\{(.*?)(?<!\\\\)\\}");



    /**
     * getName numbers the result as this count plus one, so the count must cover every existing
     * file the pattern matches.
     */
    public static interface FilePatternCounter {
        long countFilesThatMatch(Pattern pattern);
    }



    /**
     * Equality and hashing use only key, so a set holds one entry per key whatever its value.
     */
    public static final class RenameParameter {
        public String key;
        public String value;



        public RenameParameter(String key) {
            this.key = key;
        }


        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }


        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RenameParameter other = (RenameParameter)obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }
    }



    public static final class Increment {
        public long maxIncrement;
    }



    /**
     * Repeated keys collapse through RenameParameter.equals, e.g. "{a}_{++}_{a}.txt" yields a
     * single parameter "a".
     */
    public static Set<RenameParameter> getParameters(String template) {
        Matcher matcher = PARAM_PATTERN.matcher(template);
        Set<RenameParameter> params = new LinkedHashSet<FileRenamer.RenameParameter>();

        while (matcher.find()) {
            String key = matcher.group(1);

            if (!"++".equals(key)) {
                params.add(new RenameParameter(key));
            }
        }

        return params;
    }



    public static String getName(String template, Set<RenameParameter> params, FilePatternCounter counter) {
        // Backslashes are removed before substitution, and a null value substitutes as an empty
        // string.
        String name = template.replace("\\", "");

        for (RenameParameter param : params) {
            name = name.replace("{" + param.key + "}", param.value == null ? "" : param.value);
        }

        if (counter != null) {
            String incrementKeyStr = "{++}";
            String counterPattern = name;

            // Without an explicit slot, one is inserted before the last dot, e.g. "report.pdf"
            // becomes "report_{++}.pdf".
            if (!name.contains(incrementKeyStr)) {
                int endIndex = counterPattern.lastIndexOf('.');
                // Names without an extension get the counter appended at the end
                if (endIndex < 0) {
                    endIndex = counterPattern.length();
                }
                counterPattern = counterPattern.substring(0, endIndex) + "_" + incrementKeyStr + counterPattern.substring(endIndex);
            }

            // An explicit "report_{++}.pdf" splits into "report_" and ".pdf", giving the regex
            // quote("report_")(\d+)?quote(".pdf")(\..*)?. An implicit slot also matches the plain name.
            boolean implicitSlot = !name.contains(incrementKeyStr);
            String digitsRegEx = implicitSlot ? "(?:_(\\d+))?" : "(\\d+)?";
            // For an implicit slot the separator is "_{++}", so "report_{++}.pdf" splits into
            // "report" and ".pdf", and the underscore sits inside the optional digit group.
            String[] splitStrs = counterPattern.split(Pattern.quote(implicitSlot ? "_" + incrementKeyStr : incrementKeyStr));
            StringBuilder regExBuilder = new StringBuilder();

            for (String str : splitStrs) {
                if (regExBuilder.length() > 0) {
                    regExBuilder.append(digitsRegEx);
                }

                regExBuilder.append(Pattern.quote(str));
            }

            // A slot at the very end leaves a trailing empty piece, which split drops, so the
            // digit group has to be appended after the single piece.
            if (splitStrs.length == 1) {
                regExBuilder.append(digitsRegEx);
            }

            regExBuilder.append("(\\..*)?");
            Pattern pattern = Pattern.compile(regExBuilder.toString());
            long count = counter.countFilesThatMatch(pattern);

            // An explicit slot is always numbered (1 when nothing matches). An implicit slot is
            // only numbered when matches exist; otherwise the slot it added is removed.
            if (count > 0 || name.contains(incrementKeyStr)) {
                // With two matching files this gives "report_3.pdf"; an implicit slot with no
                // matches falls to the else branch and yields "report.pdf".
                name = counterPattern.replace(incrementKeyStr, Long.toString(count + 1));
            } else {
                name = counterPattern.replace("_" + incrementKeyStr, "");
            }
        }

        return name;
    }
}
