/*
 * Immutable pair of a build number, taken from the constructor's versionCode argument, and an APK
 * file name, both readable by scripts.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

final class Version {

	private Integer buildNumber;
	private String apkFile;

	public Version(Integer versionCode, String apkFile) {
		this.buildNumber = versionCode;
		this.apkFile = apkFile;
	}

	@ScriptCallable
	public final Integer getBuildNumber() {
		return buildNumber;
	}

	@ScriptCallable
	public final String getApkFile() {
		return apkFile;
	}

}
