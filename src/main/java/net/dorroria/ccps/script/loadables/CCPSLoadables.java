/*
 * Base for sets of loadable classes: subclasses list them in initLoadables, and addLoadable writes
 * into the finder's shared map.
 */
package net.dorroria.ccps.script.loadables;

public abstract class CCPSLoadables {

	
	protected static void addLoadable(Class<?> clazz) {
		CCPSLoadableFinder.classToPackageMap.put(clazz.getSimpleName(), clazz.getPackage().getName());
	}
	
    protected abstract void  initLoadables();
}
