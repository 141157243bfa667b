/*
 * Caches reflective lookups: public methods per class, grouped by name, and classes loaded by
 * name. getMethods tries an exact-signature key, then a class-wide key, and only then reflects. It
 * stores either a one-method map under the exact key or a map of every public method under the
 * class-wide key.
 */
package net.dorroria.ccps.script.lua;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ReflectionCache {
    private final static HashMap<MethodCacheKey, HashMap<String, List<MethodWrapper>>> CLASS_METHOD_CACHE = new HashMap<>();
    private static final HashMap<String, Class<?>> CLASS_CACHE = new HashMap<>();

    public static List<MethodWrapper> getMethods(Class<?> theClass, String methodName, Class<?>[] parameterTypes) {
        List<MethodWrapper> result;
        MethodCacheKey cacheKey = new MethodCacheKey(theClass, methodName, parameterTypes);
        HashMap<String, List<MethodWrapper>> methodCache = CLASS_METHOD_CACHE.get(cacheKey);
        if (methodCache != null) {
            result = methodCache.get(methodName);
        } else {
            // On a miss with given types, the same key object becomes the class-wide key, so an
            // earlier full scan of the class can answer. If there was none, a fresh exact key
            // replaces it.
            boolean fullLookup = false;
            if (cacheKey.parameterTypes != null) {
                cacheKey.method = null;
                cacheKey.parameterTypes = null;
                fullLookup = true;
            }
            if (fullLookup) {
                methodCache = CLASS_METHOD_CACHE.get(cacheKey);
                if (methodCache == null) {
                    cacheKey = new MethodCacheKey(theClass, methodName, parameterTypes);
                }
            }
            if (methodCache == null) {
                methodCache = new HashMap<>();
                if (parameterTypes != null) {
                    try {
                        // For Foo, "bar", {int.class}: if bar(int) exists, the map holds only
                        // "bar" with that one method, and it is cached under the exact key.
                        Method method = theClass.getMethod(methodName, parameterTypes);
                        List<MethodWrapper> methodList = new LinkedList<>();
                        methodList.add(new MethodWrapper(method));
                        methodCache.put(methodName, methodList);
                    } catch (Throwable e) {//NOP
                        //This is expected to fail if the method doesn't exist with the right parameters
                    }
                    // A failed exact lookup maps the exact key to null and stores the full scan
                    // under the class-wide key. A later call with the same signature then finds
                    // the class-wide map.
                    if (methodCache.size() == 0) {
                        CLASS_METHOD_CACHE.put(cacheKey, null);
                        cacheKey = new MethodCacheKey(theClass, null, null);
                    }
                }
                if (methodCache.size() == 0) {
                    for (Method method : theClass.getMethods()) {
                        List<MethodWrapper> methodList = methodCache.get(method.getName());
                        if (methodList == null) {
                            methodList = new LinkedList<>();
                            methodCache.put(method.getName(), methodList);
                        }
                        methodList.add(new MethodWrapper(method));
                    }
                }
                CLASS_METHOD_CACHE.put(cacheKey, methodCache);
            }
            // Null when the class has no public method of that name.
            result = methodCache.get(methodName);
        }
        return result;
    }

    public static Class<?> getClass(String theClass) throws ClassNotFoundException {
        Class<?> curClass = CLASS_CACHE.get(theClass);
        // A failed load throws before the put, so unknown names are never cached.
        if (curClass == null) {
            curClass = ReflectionCache.class.getClassLoader().loadClass(theClass);
            CLASS_CACHE.put(theClass, curClass);
        }
        return curClass;
    }
}
