package net.dorroria.ccps.cache;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class GenericTypeResolver.
 */
public final class GenericTypeResolver {

	/**
	 * Gets the type class.
	 * 
	 * @param clazz
	 *            the clazz
	 * @return the type class
	 */
	public static Class<?> getTypeClass(Class<?> clazz) {

		// Only the first resolved type argument is returned, or null when none resolves.
		Class<?>[] classes = getTypeClasses(clazz);
		return (classes != null && classes.length > 0) ? classes[0] : null;
	}

	/**
	 * Gets the type classes.
	 * 
	 * @param clazz
	 *            the clazz
	 * @return the type classes
	 */
	public static Class<?>[] getTypeClasses(Class<?> clazz) {

		// Only the first directly declared generic interface is inspected. Superclass generics are
		// ignored, and a class with no interfaces gives null.
		Type[] types = clazz.getGenericInterfaces();

		return (types == null || types.length == 0) ? null : getTypeClasses(types[0]);
	}

	/**
	 * Gets the type class.
	 * 
	 * @param type
	 *            the type
	 * @return the type class
	 */
	public static Class<?> getTypeClass(Type type) {
		Class<?>[] classes = getTypeClasses(type);
		return (classes != null && classes.length > 0) ? classes[0] : null;
	}

	/**
	 * Gets the type classes.
	 * 
	 * @param type
	 *            the type
	 * @return the type classes
	 */
	public static Class<?>[] getTypeClasses(Type type) {
		// Stays null, never an empty array, when nothing resolves.
		Class<?>[] cs = null;
		if (type instanceof ParameterizedType) {
			Type[] types = ((ParameterizedType) type).getActualTypeArguments();
			if (types != null && types.length != 0) {
				List<Class<?>> classes = new ArrayList<Class<?>>();

				for (Type t : types) {
					// Type variables, wildcards and nested parameterized arguments are skipped.
					// For example, Map<String, List<X>> yields only String.
					if (t instanceof Class<?>) {
						classes.add((Class<?>) t);
					}
				}

				if (!classes.isEmpty()) {
					cs = classes.toArray(new Class<?>[classes.size()]);
				}
			}
		}

		return cs;
	}
}
