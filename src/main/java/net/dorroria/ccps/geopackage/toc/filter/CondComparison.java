package net.dorroria.ccps.geopackage.toc.filter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * A basic filter script comparison. Figures out various pieces of a filter script
 * and prepares to apply them to a filter SQL statement.
 */
public final class CondComparison {
    private static final Logger LOG = LoggerFactory.IMPL;

    private String prop;
    private Operator op;
    private String value;

    /**
     * The lazy match keeps brackets separate: "[a] or [b]" yields "a" and "b", not "a] or [b".
     */
    private static Pattern FUNCTION_PATTERN = Pattern.compile("\\[(.*?)\\]", Pattern.CASE_INSENSITIVE);

    /**
     * Return a string representation of this instance.
     *
     * @return A string representation of this instance.
     */
    @Override
    public final String toString() {
        return "[prop=" + prop + ", op=" + op + ", value=" + value + "]";
    }

    /**
     * Return the hash code for this instance.
     *
     * @return The hash code.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same three fields that equals compares, so equal comparisons hash alike.
        result = prime * result + ((op == null) ? 0 : op.hashCode());
        result = prime * result + ((prop == null) ? 0 : prop.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * Determine if this instance is equal to the parameter.
     *
     * @param That The object to compare with this instance.
     * @return True if they are equal, false otherwise.
     */
    @Override
    public final boolean equals(Object That) {
        if (this == That)
            return true;
        if (That == null)
            return false;
        if (getClass() != That.getClass())
            return false;
        CondComparison other = (CondComparison) That;
        // Enum constants are singletons, so identity comparison is enough and also handles null on
        // either side.
        if (op != other.op)
            return false;
        if (prop == null) {
            if (other.prop != null)
                return false;
        } else if (!prop.equals(other.prop))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    /**
     * Operators that can be used in a filter script.
     */
    public enum Operator {
        /**
         * Declaration order is the order in which values(Boolean) returns the operators.
         */
        EQUAL("="),
        NOT_EQUAL("<>"),
        GREATER(">"),
        GREATER_OR_EQUAL(">="),
        LESS("<"),
        LESS_OR_EQUAL("<="),
        IN("IN"),
        LIKE("LIKE"),
        BETWEEN("BETWEEN"),
        IS_NULL("IS NULL");

        private String value = null;

        /**
         * Construct an Operator with a specific value.
         *
         * @param value The operator's script value.
         */
        Operator(String value) {
            this.value = value;
        }

        /**
         * Return the Operator's script value.
         *
         * @return The script value of the Operator.
         */
        @ScriptCallable
        public final String getValue() { return value; }

        /**
         * All the operators, optionally in their negated form.
         */
        public static Collection<FilterOperator> values(Boolean negated) {
            // LinkedHashSet keeps the enum's declaration order for callers.
            Collection<FilterOperator> operators = new LinkedHashSet<>();

            // A null flag counts as not negated.
            boolean not = negated == null ? false : negated;

            if (not) {
                for (Operator operator : values()) {
                    // IS NULL is negated in the middle as "IS NOT NULL". Every other operator gets
                    // a "NOT " prefix, e.g. "NOT LIKE".
                    if (!operator.equals(IS_NULL))
                        operators.add(new FilterOperator("NOT " + operator.getValue()));
                    else
                        operators.add(new FilterOperator("IS NOT NULL"));
                }
            } else {
                for (Operator operator : values())
                    operators.add(new FilterOperator(operator.getValue()));
            }

            return operators;
        }
    }
}
