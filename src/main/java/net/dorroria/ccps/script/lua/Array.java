/*
 * Represents a table literal as a list of element statements: execution evaluates each element in
 * list order with the same self and variable map and returns the results as an Object array, and
 * toString rebuilds the literal source.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

final class Array extends Statement {
    private List<Statement> values;

    public final Object execute(Object self, HashMap localVariables) {
        Object[] results = new Object[values.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = values.get(i).execute(self, localVariables);
        }
        return results;
    }

    public Array(List<Statement> values) {
        this.values = values;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        if (values != null) {
            boolean first = true;
            for (Statement value : values) {
                if (!first) {
                    stringBuilder.append(", ");
                }
                // String constants are re-quoted, so the printed literal reads {"a", 2} rather
                // than {a, 2}.
                if (value instanceof StringConstant) {
                    stringBuilder.append("\"" + value.toString() + "\"");
                } else {
                    stringBuilder.append(value.toString());
                }
                first = false;
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
