/*
 * Two constants, AND and OR, for combining filter conditions.
 */
package net.dorroria.ccps.geopackage.layers.filter;

public enum LogicOperator {
   AND, OR
}
