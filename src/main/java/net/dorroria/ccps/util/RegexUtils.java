/*
 * Gives scripts a Matcher for a string against a newly compiled regular expression.
 */
package net.dorroria.ccps.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;

public class RegexUtils {

    @ScriptCallable
    public Matcher getMatcher(String regex, String string) {
        return Pattern.compile(regex).matcher(string);
    }
}
