/*
 * Exposes build and version details to scripts, reading build strings through I18NFactory and
 * handing platform work to the implementation held in IMPL. IMPL must be assigned before
 * parseVersionString or installAPK run, since both call through it.
 */
package net.dorroria.ccps.script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.i18n.I18NFactory;

public abstract class VersionUtils {
	
	public static VersionUtils IMPL=null;
	public abstract void _installAPK(String pathname);
	public abstract String getVersionId();
	
	//
	// Script interface
	//
	
	@ScriptCallable
	public static String getBuildInformation() {
		return I18NFactory.getI18NString("versionPrefix") + " " + getBuildNumber();
	}
	
	@ScriptCallable
	public static String getBuildDate() {
		return I18NFactory.getI18NString("build_date");
	}
	
	@ScriptCallable
	public static Integer getBuildNumber() {
		// parseInt throws NumberFormatException if the build_version string is not a plain
		// integer.
		return Integer.parseInt(I18NFactory.getI18NString("build_version"));
	}
	
	@ScriptCallable
	public static Version parseVersionString(String versString, String os) {
		// The os text and the IMPL version id go into the regex unescaped. For "android app = 42
		// [app.apk]" with os "android" and id "app", group 1 is 42 and group 3 is app.apk.
		Matcher matcher = Pattern.compile(".*" + os + "\\s*" + IMPL.getVersionId() + "\\s*=\\s*([0-9]+)\\s*(\\[(.*)\\])*").matcher(versString);
		Integer versInt;
		String file = null;
		if (matcher.find()) {
			versInt = Integer.parseInt(matcher.group(1));
			// groupCount counts the pattern's groups, not the ones that matched, so group 3 is
			// always read here. It is null when no bracketed part matched.
			if (matcher.groupCount() >= 3) {
				file = matcher.group(3);
			}
		} else {
			// MIN_VALUE marks a string with no matching entry.
			versInt = Integer.MIN_VALUE;
		}
		return new Version(versInt, file);
	}
	
	@ScriptCallable
	public static void installAPK(String pathname) {
		IMPL._installAPK(pathname);
	}
	
}
