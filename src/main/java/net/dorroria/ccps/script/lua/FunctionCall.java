/*
 * Represents a method call on a receiver expression: execution hands the receiver, method name and
 * argument statements to executeMethod inherited from Statement, and toString rebuilds the call
 * text.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

final class FunctionCall extends Statement {
    private Statement receiver;
    /**
     * Text placed between receiver and name when printing, such as . or :; execution does not use
     * it.
     */
    private String seperator;
    private String name;
    private List<Statement> arguments;

    public FunctionCall(Statement receiver, String separator, String name, List<Statement> arguments) {
        this.receiver = receiver;
        this.seperator = separator;
        this.name = name;
        this.arguments = arguments;
    }

    public final Object execute(Object self, HashMap<String, Object> localVariables) {
        return executeMethod(self, receiver, name, arguments, localVariables);
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(receiver.toString() + seperator + name + "(");

        if (arguments != null) {
            boolean first = true;
            for (Statement argument : arguments) {
                if (!first) {
                    stringBuilder.append(", ");
                }

                // String arguments are re-quoted, so receiver self, separator :, name find and a
                // string argument x print as self:find("x").
                if (argument instanceof StringConstant) {
                    stringBuilder.append("\"" + argument.toString() + "\"");
                } else {
                    stringBuilder.append(argument);
                }

                first = false;
            }
        }

        stringBuilder.append(")");

        return stringBuilder.toString();
    }

}
