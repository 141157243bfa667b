/*
 * Evaluates its value statement and stores the result under variableName in the shared
 * local-variable map, replacing any previous value.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

public final class LocalVariableAssignment extends Statement {
    private String variableName;
    private Statement valueStatement;

    public LocalVariableAssignment(String variableName, Statement valueStatement) {
        this.variableName = variableName;
        this.valueStatement = valueStatement;
    }

    public final Object execute(Object self, HashMap<String, Object> localVariables) {
        localVariables.put(variableName, valueStatement.execute(self, localVariables));

        // Returns null, so enclosing loops and conditionals never treat an assignment as a
        // ReturnValue.
        return null;
    }

    public final String toString() {
        return "local " + variableName + " = " + valueStatement;
    }

}
