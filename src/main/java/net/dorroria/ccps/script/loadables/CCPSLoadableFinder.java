/*
 * Finds the package of a loadable class by simple name. The map is seeded with the default set
 * when the class loads, and registerCCPSLoadables adds or overrides entries.
 */
package net.dorroria.ccps.script.loadables;

import java.util.HashMap;

public final class CCPSLoadableFinder {

	static final HashMap<String, String> classToPackageMap = new HashMap<String, String>();
	
	static {
		// Initialize with common CCPS loadables
		(new DefaultCCPSLoadables()).initLoadables();
	}

	public static void registerCCPSLoadables(CCPSLoadables ccpsLoadables) {
		ccpsLoadables.initLoadables();
	}
	
	/**
	 * Returns null for names never registered.
	 */
	public static String getPackage(String simpleClassName) {
		return classToPackageMap.get(simpleClassName);
	}

}
