/*
 * Literal integer node: execute returns the stored Integer regardless of self or variables, and
 * toString prints its value.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

final class IntegerConstant extends Statement {
    private Integer intVal;

    public final Object execute(Object self, HashMap localVariables) {
        return intVal;
    }

    public IntegerConstant(Integer integer) {
        this.intVal = integer;
    }

    public final String toString() {
        return intVal.toString();
    }

}
