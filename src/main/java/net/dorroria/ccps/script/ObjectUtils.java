/*
 * Reflection and type-check helpers for scripts: they compare objects, test for string, date,
 * number or class membership, and create objects from a bare class name. Class names are resolved
 * to a package through CCPSLoadableFinder and loaded through ReflectionCache. Creation results are
 * stored per name in a static map, so the constructor search runs once per name.
 */
package net.dorroria.ccps.script;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.script.lua.LuaParser;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class ObjectUtils {
	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Maps each class name, exactly as scripts pass it, to its loaded class and, when one was
	 * found, its public no-arg constructor.
	 */
	private static HashMap<String, ClassConstructor> CLASS_CONSTRUCTOR_CACHE =
		new HashMap<String, ClassConstructor>();
	
	@ScriptCallable
	public static boolean isEqual(Object o1, Object o2) {
		// Two nulls are equal; otherwise the first argument's equals decides, so a null first
		// argument with a non-null second gives false.
		return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));	
	}
	
	@ScriptCallable
	public static boolean isString(Object obj) {
		return obj instanceof String;
	}
	
	@ScriptCallable
	public static boolean stringToObject(Object obj) {
		return obj instanceof String;
	}
	
	@ScriptCallable
	public static boolean isDate(Object obj) {
		boolean result = true;
		if (obj instanceof Date || obj instanceof java.sql.Date) {
			result = true;
		} else if (obj instanceof String) {
			// A string counts as a date only when DateUtils.fromSQLiteString turns it into a Date.
			obj = DateUtils.fromSQLiteString((String) obj);
			result = obj instanceof Date || obj instanceof java.sql.Date;
		} else {
			result = false;
		}
		return result;
	}
	
	@ScriptCallable
	public static boolean isNumber(Object obj, boolean checkForNumericString) {
		boolean result = false;
		try {
			if (obj instanceof Number) {
				result = true;
			} else if (checkForNumericString && obj instanceof String) {
				// Check if the string is a valid number.
				Double testDouble = Double.valueOf((String) obj);
				if (testDouble != null) {
					result = true;
				}
			}
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}
	
	@ScriptCallable
	public static boolean instanceOf(Object obj, String objectClassToCompareTo) {
		boolean instanceOf = false;
		if (obj != null) {
			try {
				// Any failure while resolving or loading the class is caught below and logged, and
				// the result stays false.
				String packageName = CCPSLoadableFinder.getPackage(objectClassToCompareTo);
				if (objectClassToCompareTo != null && packageName != null) {
					Class<?> classToCompareWith = 
						ReflectionCache.getClass(packageName + "." + objectClassToCompareTo);
					instanceOf = classToCompareWith.isInstance(obj);
				}
			} catch (Throwable e) {
				LOG.error(ObjectUtils.class, e.getMessage(), e);
			}
		}
		return instanceOf; 
	}
	
	@ScriptCallable
	public static Object createObject(String objectClass) {
		Object obj = createObjectOrClass(objectClass);
		// A class that disallows instantiation (abstract or without a public
		// no-arg constructor) gives null.
		if (obj != null && obj instanceof Class<?>) {
			obj = null;
		}
		return obj;
	}
	
	public static Object createObjectOrClass(String objectClassToCreate) {
		try {
			// On a cache hit, the package lookup and the constructor search are skipped.
			ClassConstructor cc = CLASS_CONSTRUCTOR_CACHE.get(objectClassToCreate);
			if (cc == null) {
				String packageName = CCPSLoadableFinder.getPackage(objectClassToCreate);
				if (packageName == null) {
					LOG.warn(LuaParser.class, 
						"Failed to locate class package name, for class: " + 
							objectClassToCreate);
				}
				Class<?> theClass = ReflectionCache.getClass(packageName + "." + objectClassToCreate);
				cc = new ClassConstructor(theClass);
				// The entry is stored before the constructor search, so a class without a usable
				// constructor is cached too, and later calls return its Class object at once.
				CLASS_CONSTRUCTOR_CACHE.put(objectClassToCreate, cc);
				
				// This should not instantiate a class that is abstract.
				if (!Modifier.isAbstract(theClass.getModifiers())) {
					Constructor<?>[] ctors = theClass.getConstructors();
					for (Constructor<?> ctor : ctors) {
						if (Modifier.isPublic(ctor.getModifiers())) {
							Class<?>[] parameters = ctor.getParameterTypes();
							if (parameters.length == 0) {
								cc.theConstructor = ctor;
								break;
							}
						}
					}
				}
			}
			if (cc != null) {
				// Each call builds a new instance through the cached constructor; without one, the
				// Class itself is returned, which createObject turns into null.
				Object obj = cc.theConstructor != null ? cc.theConstructor.newInstance() : cc.theClass;
				return obj;
			}
		} catch (Exception e) {
			// Any exception, including one thrown by the constructor, is logged with an alert, and
			// the method returns null.
			LOG.errorShowAlert(ObjectUtils.class, "Failed to createObject to exception: ", e);
		}
		return null;
	}
}
