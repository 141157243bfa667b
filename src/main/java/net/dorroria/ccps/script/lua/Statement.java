package net.dorroria.ccps.script.lua;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.ObjectUtils;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Base for interpreted statements. executeMethod finds a target and calls a named method on it by
 * reflection, converting arguments loosely to fit.
 */
public abstract class Statement {
	private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * When set, a method whose first parameter has exactly this object's class gets it as an extra
	 * first argument ahead of the script's arguments.
	 */
	private static Object staticArgument = null;

	public static void setStaticArgument(final Object obj) {
		staticArgument = obj;
	}

	public abstract Object execute(Object thisObj, final HashMap<String, Object> localVariables);

	/**
	 * 0 when each value has its parameter's class (boxed and primitive alike), 1 more for each wider
	 * parameter type, 100 more for each value that needs conversion. A receiver ahead of the values is skipped.
	 */
	private static int conversionCost(final Class<?>[] paramTypes, final Object[] objects) {
		int cost = 0;
		for (int i = 0, shift = paramTypes.length - objects.length; shift >= 0 && i < objects.length; i++) {
			final Class<?> type = ClassUtils.primitiveToWrapper(paramTypes[i + shift]);
			if (objects[i] != null && type != objects[i].getClass()) {
				cost += type.isAssignableFrom(objects[i].getClass()) ? 1 : 100;
			}
		}
		return cost;
	}

	/**
	 * Returns the invoked method's result. Returns null when the target is null, no candidate
	 * method matches, or anything throws; all of these except an unresolved string target are
	 * logged.
	 */
	public final Object executeMethod(final Object thisObj, final Statement statementToCall, final String methodToCall,
			final List<Statement> arguments, final HashMap<String, Object> localVariables) {

		Class<?> clazz = null;
		Object instance = null;
		try {

			// first get the class and instance we need to call the method:
			// string constants name a class or an object, other statements are evaluated to an instance
			if (statementToCall instanceof StringConstant) {
				final Object obj = ObjectUtils.createObjectOrClass(((StringConstant) statementToCall).text);
				if (obj != null) {
					if (obj instanceof Class) {
						clazz = (Class) obj;
					} else {
						instance = obj;
						clazz = obj.getClass();
					}
				}
			} else {
				final Object returnedObject = statementToCall.execute(thisObj, localVariables);
				if (returnedObject != null) {
					clazz = returnedObject.getClass();
					instance = returnedObject;
				} else {
					LOG.warn(Statement.class,
							"Returned object is null for " + statementToCall.toString() + " in " + statementToCall.toString()
									+ ":" + methodToCall);
				}
			}

			ArrayList<String> warnings = null;

			// An unresolved class leaves nothing to call, so this returns null.
			if (clazz == null) {
				return null;
			} else {
				final Object[] objects = new Object[arguments.size()];
				Class[] parameterTypes = new Class[arguments.size()];

				boolean attemptMethodLookup = true;

				for (int i = 0; i < objects.length; i++) {
					objects[i] = arguments.get(i).execute(thisObj, localVariables);
					if (objects[i] == null) {
						// A null argument has no class, so the lookup is made without parameter
						// types. Each candidate is then checked below.
						attemptMethodLookup = false;
					} else {
						parameterTypes[i] = objects[i].getClass();
					}
				}

				if (!attemptMethodLookup) {
					parameterTypes = null;
				}

				final List<MethodWrapper> methods = ReflectionCache.getMethods(clazz, methodToCall, parameterTypes);

				if (methods != null) {
					// candidates that take the values without conversion come first, the closest fit first, varargs methods last (as in Java)
					final List<MethodWrapper> ordered = new ArrayList<>(methods);
					Collections.sort(ordered, (a, b) -> a.method.isVarArgs() != b.method.isVarArgs() ? (a.method.isVarArgs() ? 1 : -1)
							: conversionCost(a.parameterTypes, objects) - conversionCost(b.parameterTypes, objects));
					for (final MethodWrapper methodWrapper : ordered) {
						boolean foundMethod = true;
						final Method method = methodWrapper.method;

						Class[] paramTypes = methodWrapper.parameterTypes;

						Object staticReceiver = null;
						// The receiver is decided per candidate, because only methods whose first
						// parameter is of its class take it.
						if (paramTypes.length > 0) {
							if (staticArgument != null) {
								if (paramTypes[0].equals(staticArgument.getClass())) {
									staticReceiver = staticArgument;
								}
							}
						}

						// The arity must equal the script's argument count, plus one when the
						// receiver is prepended; a varargs method takes at least its fixed ones.
						final int count = staticReceiver != null ? arguments.size() + 1 : arguments.size();
						if (paramTypes.length == count || method.isVarArgs() && count >= paramTypes.length - 1) {
							// Computed once per wrapper and cached. Methods whose text contains
							// "net.dorroria." need @ScriptCallable unless they are declared on a
							// proxy class.
							if (methodWrapper.isNotScriptCallable == null) {
								methodWrapper.isNotScriptCallable = methodWrapper.method.getAnnotation(ScriptCallable.class) == null && methodWrapper.method.toString().contains("net.dorroria.");
								if (methodWrapper.isNotScriptCallable) {
									boolean b = methodWrapper.isNotScriptCallable;
									b &= !Proxy.isProxyClass(methodWrapper.method.getDeclaringClass());
									methodWrapper.isNotScriptCallable = b;
								}
							}
							if (methodWrapper.isNotScriptCallable) {
								LOG.error(ScriptCallable.class,
										"Not calling non ScriptCallable method from script: " + method);
								continue;
							}

							// The conversions below write into this array, a copy, so later
							// candidates still see the original values.
							Object[] curObjects = objects.clone();
							if (staticReceiver != null) {
								// create a new array that has static receiver in index 0 and shift the rest of the args over
								if (curObjects.length == arguments.size()) {
									Object[] originalObjects = curObjects;
									curObjects = new Object[arguments.size() + 1];
									curObjects[0] = staticReceiver;
									for (int i = 1; i < curObjects.length; i++) {
										curObjects[i] = originalObjects[i - 1];
									}
								}
							}

							// A varargs method gets its trailing values (or one array or list of them) packed
							// into the array it takes, each value converted below as the array's component type.
							final int fixed = paramTypes.length - 1;
							final boolean pack = method.isVarArgs() && !(count == paramTypes.length && (curObjects[fixed] == null || paramTypes[fixed].isInstance(curObjects[fixed])));
							if (pack) {
								List<?> rest = Arrays.asList(curObjects).subList(fixed, count);
								if (count == paramTypes.length && curObjects[fixed] instanceof Object[]) {
									rest = Arrays.asList((Object[]) curObjects[fixed]);
								} else if (count == paramTypes.length && curObjects[fixed] instanceof List) {
									rest = (List<?>) curObjects[fixed];
								}
								curObjects = Arrays.copyOf(curObjects, fixed + rest.size());
								paramTypes = Arrays.copyOf(paramTypes, curObjects.length);
								for (int i = 0; i < rest.size(); i++) {
									curObjects[fixed + i] = rest.get(i);
									paramTypes[fixed + i] = methodWrapper.parameterTypes[fixed].getComponentType();
								}
							}
							for (int i = 0; i < paramTypes.length; i++) {
								// A null argument passes any parameter type here.
								if (curObjects[i] != null && !paramTypes[i].isAssignableFrom(curObjects[i].getClass())) {
									boolean showWarning = true;
									Class<?> wrapperType = ClassUtils.primitiveToWrapper(paramTypes[i]);
									// Any text other than "true" or "1" becomes false, so "yes" is
									// passed as false.
									if (wrapperType.isAssignableFrom(Boolean.class)) {

										// accept "1" as well as "true" for true
										String s = curObjects[i].toString();
										if ("true".equals(s) || "1".equals(s)) {
											curObjects[i] = true;
										} else {
											curObjects[i] = false;
										}
										showWarning = false;
									} else if (paramTypes[i].isAssignableFrom(String.class)) {
										curObjects[i] = curObjects[i].toString();
										showWarning = false;

									} else {
										String objStr = curObjects[i].toString();
										// Numeric text is tried as Integer, then Double, then
										// Long, and the first parse that fits wins. For a Number
										// parameter, "7" becomes 7 and "7.5" becomes 7.5.
										if (NumberUtils.isParsable(objStr)) {
											// convert the numeric text to the parameter's number type
											if (wrapperType.isAssignableFrom(Integer.class)) {
												try {
													curObjects[i] = Integer.parseInt(objStr);
													showWarning = false;
												} catch (Exception ignore) {
												}
											}

											if (showWarning && wrapperType.isAssignableFrom(Double.class)) {
												try {
													curObjects[i] = Double.parseDouble(objStr);
													showWarning = false;
												} catch (Exception ignore) {
												}
											}

											if (showWarning && wrapperType.isAssignableFrom(Long.class)) {
												try {
													curObjects[i] = Long.parseLong(objStr);
													showWarning = false;
												} catch (Exception ignore) {
												}
											}
										}
									}

									//if hasn't been cast or the data type and parameter type are of the same primitive type suppress warning
									if (showWarning && (curObjects[i].getClass().equals(Integer.class) && (paramTypes[i].getName().equals("int") || paramTypes[i].getName().equals("long"))//parameter is primitive int or long
											) || (curObjects[i].getClass().equals(Long.class) && (paramTypes[i].getName().equals("long"))//parameter is primitive long
											|| (curObjects[i].getClass().equals(Double.class) && (paramTypes[i].getName().equals("double")) //parameter is primitive double
											|| (curObjects[i].getClass().equals(Boolean.class) && (paramTypes[i].getName().equals("boolean")) //parameter is primitive boolean
											)))) {
										showWarning = false;
									}

									// A mismatch rejects only this candidate. Its warning is
									// logged only if no candidate ends up being invoked.
									if (showWarning) {
										if (warnings == null) {
											warnings = new ArrayList<>();
										}
										warnings.add("Wrong parameter type. Found: " + curObjects[i].getClass() + " Needed: " + paramTypes[i] + " [" + toString() + "]");
										foundMethod = false;
									}
								}
							}
							if (foundMethod && pack) {
								final Object array = java.lang.reflect.Array.newInstance(methodWrapper.parameterTypes[fixed].getComponentType(), curObjects.length - fixed);
								for (int i = fixed; i < curObjects.length; i++) {
									java.lang.reflect.Array.set(array, i - fixed, curObjects[i]);
								}
								curObjects = Arrays.copyOf(curObjects, fixed + 1);
								curObjects[fixed] = array;
							}
							if (foundMethod) {
								// This lets non-public methods be called.
								if (!method.isAccessible()) {
									method.setAccessible(true);
								}
								// The instance is null when a class was named, so only static
								// methods succeed there.
								return method.invoke(instance, curObjects);
							}
						}
					}
				}
				// we should only get here if method was not found (after ALL methods were checked)
				if (warnings != null && warnings.size() > 0) {
					for (String warning : warnings) {
						LOG.warn(Statement.class, warning);
					}
				}

				LOG.warn(Statement.class,
						"Failed to run function because it could not be located. [" + this.toString() + "] Class: " + clazz.toString());
			}
		} catch (final Exception e) {
			// The wrapped cause is logged so the alert shows the called method's own exception.
			if (e instanceof InvocationTargetException) {
				LOG.errorShowAlert(Statement.class, "Failed to run function due to exception: " + this.toString(),
						((InvocationTargetException) e).getCause());
			} else {
				LOG.errorShowAlert(Statement.class, "Failed to run function due to exception: " + this.toString(), e);
			}
		}
		return null;
	}
}
