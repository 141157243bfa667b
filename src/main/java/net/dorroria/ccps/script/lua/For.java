/*
 * Runs a body of statements once per element of the value produced by collectionStatement, writing
 * the loop variables into the shared local-variable map before each pass. Object arrays, such as
 * those produced by a table literal, are wrapped as a list so they follow the Collection path,
 * while JSONArrays are walked by index. A ReturnValue from any body statement ends the loop at
 * once and is passed up.
 */
package net.dorroria.ccps.script.lua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loops over a Collection, an array (a table literal) or a JSONArray. Each element is bound to
 * varToken and, when indexToken is set, its zero-based position to indexToken.
 */
final class For extends Statement {
    private static final Logger LOG = LoggerFactory.IMPL;

    private Statement collectionStatement;
    private ArrayList<Statement> bodyStatements;
    private String indexToken;
    private String varToken;

    /**
     * bodyStatements is iterated during execution without a null check, so it must be non-null;
     * indexToken may be null.
     */
    public For(String indexToken, String varToken, Statement collectionStatement, ArrayList<Statement> bodyStatements) {
        this.indexToken = indexToken;
        this.varToken = varToken;

        this.collectionStatement = collectionStatement;
        this.bodyStatements = bodyStatements;
    }

    public final Object execute(Object self, HashMap<String, Object> localVariables) {
        Object collObj = collectionStatement.execute(self, localVariables);

        // A null value, or one that is neither a Collection, an array nor a JSONArray, runs no
        // iterations and yields null.
        if (collObj == null) {
            return null;
        }

        if (collObj instanceof Object[]) {
            // Arrays.asList wraps the array as a fixed-size list without copying, so an Object[]
            // from a table literal takes the Collection branch below.
            collObj = Arrays.asList((Object[]) collObj);
        }

        if (collObj instanceof Collection<?>) {
            final Collection<?> collection = (Collection<?>) collObj;

            int index = 0;

            Object returnObj;

            for (Object obj : collection) {
                if (indexToken != null) {
                    // Loop variables go into the same map the caller uses, so they overwrite any
                    // variable of the same name and still hold the last element's values after the
                    // loop.
                    localVariables.put(indexToken, index);
                }

                localVariables.put(varToken, obj);

                for (Statement statement : bodyStatements) {
                    returnObj = statement.execute(self, localVariables);

                    if (returnObj != null) {
                        if (returnObj instanceof ReturnValue) {
                            return returnObj;
                        }
                    }
                }

                index++;
            }

            // otherwise if we are at the end of loop, return null
            return null;

        } else if (collObj instanceof JSONArray) {

            final JSONArray array = (JSONArray) collObj;

            final int length = array.length();

            Object obj;

            for (int index = 0; index < length; index++) {
                try {
                    // A failing element is logged and skipped without rebinding the variables, but
                    // the counter still advances, so later indices keep their array positions; if
                    // element 1 fails, the next pass binds index 2.
                    obj = array.get(index);
                } catch (JSONException e) {
                    LOG.warn(
                            LuaParser.class,
                            "Couldn't get member " + index + " from JSONArray of length " + length, e);
                    continue;
                }

                if (indexToken != null) {
                    localVariables.put(indexToken, index);
                }

                localVariables.put(varToken, obj);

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

        }

        return null;
    }

    public final String toString() {
        StringBuilder forStringBuilder = new StringBuilder();
        forStringBuilder.append("for ");

        if (indexToken != null) {
            forStringBuilder.append(indexToken + ",");
        }

        // indexToken selects the iterator name: with index i, variable v and collection items this
        // prints for i,v in ipairs(items) do, and without an index it prints for v in pairs(items)
        // do.
        forStringBuilder.append(varToken + " in " + (indexToken == null ? "" : "i") + "pairs("
                + collectionStatement.toString() + ") do\n");

        if (bodyStatements != null) {
            for (Statement statement : bodyStatements) {
                forStringBuilder.append(statement.toString() + "\n");
            }
        }

        forStringBuilder.append("end");
        return forStringBuilder.toString();
    }

}
