/*
 * Holds one gridded coverage's ancillary values for a tile matrix set: data type, scale, offset,
 * precision and the optional null and missing markers, with some fields read directly by package
 * code.
 */
package net.dorroria.ccps.geopackage.layers;

public final class GriddedCoverageAncillaryMetadata {

    private String tileMatrixSetName;
    String datatype;
    double scale;
    double offset;
    private double precision;
    Double dataNull, dataMissing;

    public GriddedCoverageAncillaryMetadata(String tileMatrixSetName, String datatype, double scale, double offset, double precision, Double dataNull, Double dataMissing) {
        this.tileMatrixSetName = tileMatrixSetName;
        this.datatype = datatype;
        this.scale = scale;
        this.offset = offset;
        this.precision = precision;
        this.dataNull = dataNull;
        this.dataMissing = dataMissing;
    }
}
