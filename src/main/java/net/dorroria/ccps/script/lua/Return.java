package net.dorroria.ccps.script.lua;

import java.util.HashMap;

/**
 * A statement representing a return call
 */
public final class Return extends Statement {

    private Statement returnStatement = null;

    @Override
    public final Object execute(Object self, HashMap localVariables) {
        // Wraps even a null result, so executing a Return always yields a ReturnValue. LuaParser
        // never passes a null returnStatement.
        return new ReturnValue(returnStatement.execute(self, localVariables));
    }

    /**
     * Creates a Return statement for a returnStatement
     *
     * @param returnStatement The object to return
     */
    public Return(Statement returnStatement) {
        this.returnStatement = returnStatement;
    }

    @Override
    public final String toString() {
        return "return " + returnStatement;
    }
}
