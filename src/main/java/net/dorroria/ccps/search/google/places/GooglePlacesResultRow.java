/*
 * Holds one places result: GooglePlacesResult fills its package-visible fields, and placesGeometry
 * backs getGoogleGeometry.
 */
package net.dorroria.ccps.search.google.places;

import net.dorroria.ccps.search.google.GoogleGeometry;
import net.dorroria.ccps.search.google.GoogleResultRow;

/**
 * Class responsible for holding the google places results.
 * 
 */
public final class GooglePlacesResultRow extends GoogleResultRow
{

    GoogleGeometry placesGeometry;
    String vicinity;
    String name;

    @Override
    public final GoogleGeometry getGoogleGeometry()
    {
        return placesGeometry;
    }

    @Override
    public final boolean isCacheable()
    {
        // Returns false for every row, which marks places rows as not cacheable.
        return false;
    }
}
