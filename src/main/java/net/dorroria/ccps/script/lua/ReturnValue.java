package net.dorroria.ccps.script.lua;

/**
 * This class simply stores an object value regardless of what that value is.
 */
public final class ReturnValue {

    /**
     * The value may be null. The wrapper itself marks a return.
     */
    public ReturnValue(Object value) {
        this.value = value;
    }

    public Object value = null;
}
