package net.dorroria.ccps.script.lua;

import java.util.HashMap;

/**
 * This is the abstract representation of the self keyword in the CCPS Lua scripting language. It evaluates to
 * whatever object the script is running against.
 */
final class Self extends Statement {
    public Self() {
    }

    @Override
    public final Object execute(Object self, HashMap<String, Object> localVariables) {
        return self;
    }

    @Override
    public final String toString() {
        return "self";
    }
}
