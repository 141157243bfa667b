/*
 * Literal number node: execute returns the stored Double regardless of self or variables, and
 * toString prints its value.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

final class DoubleConstant extends Statement {
    private Double doubVal;

    public final Object execute(Object self, HashMap localVariables) {
        return doubVal;
    }

    public DoubleConstant(Double doubVal) {
        this.doubVal = doubVal;
    }

    public final String toString() {
        return doubVal.toString();
    }

}
