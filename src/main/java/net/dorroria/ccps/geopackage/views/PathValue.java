package net.dorroria.ccps.geopackage.views;

/**
 * Simple encapsulation of a view path element, e.g., Layers[Roads].
 */
public final class PathValue {
    /**
     * The path.
     */
    String path;

    /**
     * The value to match.
     */
    String value;

    /**
     * The expression (e.g., 'not').
     */
    String expression;

    /**
     * Create a new PathValue with the given parameters.
     *
     * @param path The path, e.g., Layers.
     * @param value The value to match, e.g., Roads.
     * @param expression The expression, e.g., not.
     */
    public PathValue(String path, String value, String expression) {
        // For a segment without brackets, ViewVisibility passes null for both value and
        // expression. When expression is set there, it is always "not".
        this.path = path;
        this.value = value;
        this.expression = expression;
    }
}
