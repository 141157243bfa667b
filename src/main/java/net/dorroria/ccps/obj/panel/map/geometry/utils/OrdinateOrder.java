package net.dorroria.ccps.obj.panel.map.geometry.utils;

/**
 * The order in which a point's ordinates are written.
 */
public enum OrdinateOrder {
    LON_LAT, LAT_LON
}
