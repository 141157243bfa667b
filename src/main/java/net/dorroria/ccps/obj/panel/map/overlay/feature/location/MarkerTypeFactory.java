package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

/**
 * Supplies MarkerType instances through the static Factory.IMPL, which must be assigned before
 * use.
 */
public interface MarkerTypeFactory {

    /**
     * A helper class for injecting the <tt>MarkerTypeFactory</tt>
     * implementation to be used.
     */
    public static final class Factory {

        /**
         * The <tt>MarkerTypeFactory</tt> implementation to be used.
         */
        public static MarkerTypeFactory IMPL;

        /**
         * Returns the configured factory's MarkerType of the given name.
         *
         * @return the MarkerType, or null if no factory is set.
         */
        public static MarkerType getMarkerTypeByName(String typeName) {
            // An unset IMPL yields null instead of throwing, so callers must handle null.
            return IMPL == null ? null : IMPL.getMarkerTypeByName(typeName);
        }

    }

    /**
     * Returns the MarkerType of the given name.
     * 
     * @return the MarkerType instance.
     */
    public MarkerType getMarkerTypeByName(String typeName);

}
