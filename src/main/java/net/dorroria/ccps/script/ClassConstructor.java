/*
 * Pairs a class with a constructor; only the class is set here.
 */
package net.dorroria.ccps.script;

import java.lang.reflect.Constructor;

final class ClassConstructor {
	Class<?> theClass;
	Constructor<?> theConstructor;

	public ClassConstructor(Class<?> clazz) {
		theClass = clazz;
	}

}
