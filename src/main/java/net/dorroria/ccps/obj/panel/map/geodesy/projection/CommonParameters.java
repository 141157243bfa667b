/*
 * Enumerates the parameter keys that the projections here pass to CRS.getParameter; each constant
 * stores a lowercase parameter name string in its only field.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

public enum CommonParameters implements ProjectionParameter {
    /**
     * Projection parameters
     */
    CENTRAL_MERIDIAN("central_meridian"), LATITUDE_OF_ORIGIN("latitude_of_origin"),
    ORIGIN_FALSE_EASTING("false_easting"), ORIGIN_FALSE_NORTHING("false_northing"),
    STANDARD_PARALLEL_1("standard_parallel_1"), STANDARD_PARALLEL_2("standard_parallel_2"),
    SCALE_FACTOR_AT_ORIGIN("scale_factor");
    private String wktName;

    CommonParameters(String wktName) {
        this.wktName = wktName;
    }
}
