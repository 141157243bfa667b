/*
 * Reads a variable by name from the local-variable map at execution time; an unset name yields
 * null, and self is not used.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

final class LocalVariable extends Statement {
    private String variableName;

    public LocalVariable(String variableName) {
        this.variableName = variableName;
    }

    public final Object execute(Object ignored, HashMap<String, Object> localVariables) {
        return localVariables.get(variableName);
    }

    public final String toString() {
        return variableName;
    }

}
