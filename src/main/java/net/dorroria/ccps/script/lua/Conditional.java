/*
 * Represents one if, elseif or else block, with a chain built by linking each block to the next
 * through nextCondition. execute tests the condition, runs the body on success or passes control
 * down the chain on failure, and an else block (no condition) runs its body unconditionally.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.script.BooleanUtils;

final class Conditional extends Statement {
    private Statement condition;
    private List<Statement> bodyStatements;

    /**
     * Following elseif or else block in the chain; null ends the chain.
     */
    private Conditional nextCondition;

    public final void setCondition(Statement condition) {
        this.condition = condition;
    }

    public final void setBodyStatements(List<Statement> bodyStatements) {
        this.bodyStatements = bodyStatements;
    }

    public final void setNextCondition(Conditional nextCondition) {
        this.nextCondition = nextCondition;
    }

    public final Object execute(Object self, HashMap<String, Object> localVariables) {

        if (condition == null) {
            // this is an else block
            if (bodyStatements != null) {
                Object returnObj;

                // Only a ReturnValue stops the body early and is passed up; any other result is
                // discarded.
                for (Statement statement : bodyStatements) {
                    returnObj = statement.execute(self, localVariables);

                    if (returnObj != null) {
                        if (returnObj instanceof ReturnValue) {
                            return returnObj;
                        }
                    }
                }
            }
        } else {
            Object conditionResult = condition.execute(self, localVariables);
            // The condition result is reduced to a boolean by BooleanUtils before branching.
            boolean bool = BooleanUtils.getObjectAsBoolean(conditionResult, this);

            if (bool == true) {
                // this is an if block
                if (bodyStatements != null) {
                    Object returnObj;

                    for (Statement statement : bodyStatements) {
                        returnObj = statement.execute(self, localVariables);

                        if (returnObj != null) {
                            if (returnObj instanceof ReturnValue) {
                                return returnObj;
                            }
                        }
                    }
                }
            } else {
                // condition failed: hand over to the following elseif/else block
                if (nextCondition != null) {
                    // Each failed block delegates to its successor, so an if/elseif/else chain is
                    // walked in order until one body runs.
                    Object returnObj;
                    returnObj = nextCondition.execute(self, localVariables);

                    if (returnObj != null) {
                        if (returnObj instanceof ReturnValue) {
                            return returnObj;
                        }
                    }
                }
            }
        }

        // Reached when no body produced a ReturnValue, including when every condition in the chain
        // fails and there is no else.
        return null;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (condition != null) {
            stringBuilder.append("if(" + condition + ") then");
        }

        if (bodyStatements != null) {
            for (Statement statement : bodyStatements) {
                stringBuilder.append("\n" + statement.toString());
            }
        }

        if (nextCondition != null) {
            // Prefixing else to the next block's text yields elseif(...) then for a conditional
            // successor and a bare else followed by its body for a final block; only the last
            // block in the chain prints end.
            stringBuilder.append("\nelse" + nextCondition.toString());
        } else {
            stringBuilder.append("\nend");
        }

        return stringBuilder.toString();
    }

}
