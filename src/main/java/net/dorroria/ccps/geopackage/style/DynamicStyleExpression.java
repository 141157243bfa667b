package net.dorroria.ccps.geopackage.style;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.matcher.DBExpressionMatcher;
import net.dorroria.ccps.geopackage.style.matcher.ExpressionMatcher;

/**
 * An already-converted expression used to indicate on what conditions certain styles must be used to represent
 * something.
 * 
 */
public final class DynamicStyleExpression implements Comparable
{
    /**
     * A style expression whose precedence sets its sort order and whose match expression decides
     * which features it applies to.
     */
    private int id;
    private String matchExpr;
    private ExpressionMatcher matcher;
    /**
     * Ordering precedence; expressions with lower values sort first.
     */
    private int precedence;
    /**
     * The Dynamic Styles attached to this expression, in the order they were added.
     */
    private List<DynamicStyle> dynamicStyles = new LinkedList<>();

    /**
     * Integer.compare avoids the overflow that subtracting precedences could cause. Equal
     * precedences compare as 0, and any other type throws ClassCastException.
     */
    @Override
    public final int compareTo(Object o)
    {
        DynamicStyleExpression expression = (DynamicStyleExpression) o;
        return Integer.compare(precedence, expression.precedence);
    }

    public final int getId()
    {
        return id;
    }

    public final void setId(int id)
    {
        this.id = id;
    }

    /**
     * Setting null keeps the previous matcher. That stale matcher is harmless, because
     * matchesFeature checks matchExpr before it looks at the matcher.
     */
    public final void setMatchExpr(String matchExpr)
    {
        this.matchExpr = matchExpr;
        if (matchExpr != null) {
            matcher = new DBExpressionMatcher(matchExpr);
        }
    }

    public final void setPrecedence(int precedence)
    {
        this.precedence = precedence;
    }

    public final List<DynamicStyle> getDynamicStyles()
    {
        return dynamicStyles;
    }

    public final void addDynamicStyle(DynamicStyle dynamicStyle)
    {
        dynamicStyles.add(dynamicStyle);
    }

    /**
     * 
     * @param feature the feature to test
     * @return true if no match expression is set or the feature matches the expression's matcher.
     */
    public final boolean matchesFeature(GeoPackageFeature feature)
    {
        // A null match expression acts as a catch-all that matches every feature.
        if (matchExpr == null) {
            return true;
        } else if (matcher == null) {
            return false;
        } else {
            return matcher.matchesFeature(feature);
        }
    }
}
