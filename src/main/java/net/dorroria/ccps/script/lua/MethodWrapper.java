package net.dorroria.ccps.script.lua;

import java.lang.reflect.Method;

/**
 * A class designed to allow for storing of information about a method.
 */
final class MethodWrapper {
    Method method;
    Boolean isNotScriptCallable = null;
    Class<?>[] parameterTypes = null;

    /**
     * Parameter types are read once here and kept alongside the method.
     */
    public MethodWrapper(Method method) {
        this.method = method;
        parameterTypes = method.getParameterTypes();
    }
}
