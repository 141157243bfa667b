/*
 * Acts as the hash-map key for the reflection method cache, matching a class with a method name
 * and exact parameter types. A key built with null parameter types holds only the class and stands
 * for every method of that class.
 */
package net.dorroria.ccps.script.lua;

import java.util.Arrays;

final class MethodCacheKey {
    private Class<?> theClass;
    String method;
    Class<?>[] parameterTypes;

    /**
     * The name and types are kept only together. With null types the name is dropped, so hashCode
     * and equals see just the class.
     */
    public MethodCacheKey(Class<?> theClass, String method, Class<?>[] parameterTypes) {
        this.theClass = theClass;
        if (parameterTypes != null) {
            this.method = method;
            this.parameterTypes = parameterTypes;
        }
    }

    @Override
    public final int hashCode() {
        int result = theClass.hashCode() + 31;
        if (parameterTypes != null) {
            result = (result * 31 + method.hashCode()) * 31
                    + Arrays.hashCode(parameterTypes);
        }
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        MethodCacheKey other = (MethodCacheKey) obj;
        if (parameterTypes != null) {
            if (other.parameterTypes == null
                    || parameterTypes.length != other.parameterTypes.length)
                return false;
            // Types are compared by identity, position by position, so {int, String} does not
            // match {String, int}.
            for (int i = 0; i < parameterTypes.length; i++) {
                if (parameterTypes[i] != other.parameterTypes[i])
                    return false;
            }
            if (!method.equals(other.method))
                return false;
        } else if (other.parameterTypes != null)
            return false;
        if (theClass == other.theClass) {
            result = true;
        }
        return result;
    }
}
