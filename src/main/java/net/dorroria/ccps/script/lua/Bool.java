/*
 * Models a boolean value in three forms: a constant true, a true/false literal read from the lexer
 * and optionally preceded by not, or the negation of another statement's result. execute goes
 * through evaluate, which either returns the literal (flipped when negated) or converts the inner
 * statement's result to a boolean.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

final class Bool extends Statement {
    private static final Logger LOG = LoggerFactory.IMPL;

    // only used on its own
    private boolean value;

    // and can be negated (unary-- not )
    private boolean negated;

    // or can be an expression
    private Statement expression;

    public final Object execute(Object self, HashMap localVariables) {
        return evaluate(self, localVariables);
    }

    /**
     * Constant true with no negation, since negated keeps its default of false.
     */
    public Bool() {
        this.expression = null;
        this.value = true;
    }

    /**
     * Consumes one token, or two when the first is not; any word other than true or false becomes
     * false with a warning, so not maybe evaluates to true.
     */
    public Bool(LexerReader lexerReader) {
        this.expression = null;
        String token = lexerReader.getValue();

        if (token.equals("not")) {
            this.negated = true;
            token = lexerReader.getValue();
        } else {
            this.negated = false;
        }

        if (token.equals("true")) {
            this.value = true;
        } else if (token.equals("false")) {
            this.value = false;
        } else {
            this.value = false;
            LOG.warn(this.getClass(), "Non true/false string: Assumed false");
        }
    }

    /**
     * Always marks the value as negated, so execution returns the inverse of the wrapped
     * statement's boolean result.
     */
    public Bool(Statement statement) {
        this.negated = true;
        this.expression = statement;
    }

    private Boolean evaluate(Object self, HashMap<String, Object> localVariables) {
        final boolean returnValue;
        boolean toReturn = false;

        if (expression == null) {
            if (negated == true) {
                toReturn = !value;
            } else {
                toReturn = value;
            }

            returnValue = toReturn;
        } else {
            Object result = expression.execute(self, localVariables);
            try {
                // A null result passes the cast but fails on unboxing with a NullPointerException,
                // and a non-Boolean result fails the cast; both cases land in the catch below.
                toReturn = (Boolean) result;

                if (negated == true) {
                    toReturn = !toReturn;
                }
            } catch (Exception e) {
                if (result != null) {
                    String text = result.toString();

                    // Fallback: only text equal to true or 1 counts as true, so an Integer 1 gives
                    // true while 2 or null give false, before any negation is applied.
                    if (text == null || !(text.equals("true") || text.equals("1"))) {
                        toReturn = false;
                    } else {
                        toReturn = true;
                    }
                } else {
                    toReturn = false;
                }

                if (negated == true) {
                    toReturn = !toReturn;
                }
            }

            returnValue = toReturn;
        }

        return returnValue;
    }

    public final String toString() {
        final String returnValue;

        if (expression != null) {
            if (negated) {
                returnValue = "not " + expression.toString();
            } else {
                returnValue = expression.toString();
            }

        } else {
            // A negated literal prints its resulting value, so not true is shown as false.
            if (negated) {
                if (value) {
                    returnValue = "false";
                } else {
                    returnValue = "true";
                }
            } else {
                if (value) {
                    returnValue = "true";
                } else {
                    returnValue = "false";
                }
            }
        }

        return returnValue;
    }

}
