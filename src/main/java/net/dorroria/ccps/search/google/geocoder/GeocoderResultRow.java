/*
 * Parses one geocoder result. The formatted address is split on commas into a short name and a
 * wrapped multi-line description. The parsed geometry both backs getGoogleGeometry and sets the
 * inherited display geometry. The length limits are read from properties when the row is
 * constructed.
 */
package net.dorroria.ccps.search.google.geocoder;

import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.google.GoogleGeometry;
import net.dorroria.ccps.search.google.GoogleResultRow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for holding the geocoder results information.
 * 
 */
public final class GeocoderResultRow extends GoogleResultRow
{

    /**
     * Read once per row, these limits (defaults 25 and 35) cap the joined name and each
     * description line, counting the separators.
     */
    private final int maxNameLength = PropertyManager.integerValueForKey("GEOCODER_MAX_NAME_LENGTH", 25);
    private final int maxDecriptionLength = PropertyManager.integerValueForKey("GEOCODER_MAX_DESC_LENGTH", 35);

    private GoogleGeometry geocoderGeometry;
    private String formatted_address;

    public final void populateFromJSON(JSONObject obj) throws JSONException
    {
        if (obj.has("formatted_address"))
        {
            formatted_address = obj.getString("formatted_address");
        }

        if (obj.has("geometry"))
        {
            // Parsed into a local first, so the field is replaced only after the geometry object
            // has parsed without error.
            GoogleGeometry geocoderGeometry = new GoogleGeometry();
            geocoderGeometry.populateFromJSON(obj.getJSONObject("geometry"));
            this.geocoderGeometry = geocoderGeometry;
        }

        if (formatted_address != null)
        {
            // Parts are trimmed and used in order: they go into the name until one does not fit,
            // then that part and all later ones go into description lines.
            String[] addressLines = formatted_address.split(",");

            StringBuilder nameBuilder = new StringBuilder();
            StringBuilder desciptionBuilder = new StringBuilder();

            StringBuilder curDesciptionBuilder = new StringBuilder();

            boolean nameBuilt = false;

            for (int i = 0; i < addressLines.length; i++)
            {
                String curAddLine = addressLines[i].trim();

                // build the name first
                if (!nameBuilt)
                {
                    // The first part always becomes the name, even if it is longer than
                    // maxNameLength; the +2 counts the ", " separator. Example with limit 25 and
                    // parts of 12, 8 and 10 characters: 12, then 12+8+2=22 fits, then 22+10+2=34
                    // does not, so the name stops at 22.
                    if (nameBuilder.length() == 0)
                    {
                        nameBuilder.append(curAddLine);
                    }
                    else if (nameBuilder.length() + curAddLine.length() + 2 <= maxNameLength)
                    {
                        nameBuilder.append(", ");
                        nameBuilder.append(curAddLine);
                    }
                    else
                    {
                        // There is no skip here: the same part falls through to the description
                        // block below and starts the description.
                        nameBuilt = true;
                    }
                }

                // build the description after the name
                if (nameBuilt)
                {
                    if (curDesciptionBuilder.length() == 0)
                    {
                        curDesciptionBuilder.append(curAddLine);
                    }
                    else if (curDesciptionBuilder.length() + curAddLine.length() + 2 <= maxDecriptionLength)
                    {
                        curDesciptionBuilder.append(", ");
                        curDesciptionBuilder.append(curAddLine);
                    }
                    else
                    {
                        // A part that overflows the current line flushes that line,
                        // newline-separated, and starts the next one. Continuing the example with
                        // limit 35, parts of 10, 20 and 6 give 10, then 10+20+2=32, then 32+6+2=40
                        // overflows, so the 32-character line is written and 6 begins a new line.
                        if (desciptionBuilder.length() > 0)
                        {
                            desciptionBuilder.append("\n");
                        }

                        desciptionBuilder.append(curDesciptionBuilder.toString());

                        curDesciptionBuilder = new StringBuilder();
                        curDesciptionBuilder.append(curAddLine);
                    }
                }
            }

            // The last line is still pending after the loop and would be lost without this flush.
            if (curDesciptionBuilder.length() > 0)
            {
                if (desciptionBuilder.length() > 0)
                {
                    desciptionBuilder.append("\n");
                }

                desciptionBuilder.append(curDesciptionBuilder.toString());
            }

            this.name = nameBuilder.toString();
            this.description = desciptionBuilder.toString();
        }

        // The display geometry prefers viewport, then bounds, then location, which is the reverse
        // of getPointGeometry's order; with none of them set, geometry keeps its previous value.
        if (this.geocoderGeometry != null)
        {
            if (this.geocoderGeometry.viewport != null)
            {
                geometry = this.geocoderGeometry.viewport;
            }
            else if (this.geocoderGeometry.bounds != null)
            {
                geometry = this.geocoderGeometry.bounds;
            }
            else if (this.geocoderGeometry.location != null)
            {
                geometry = this.geocoderGeometry.location;
            }
        }
    }

    @Override
    public final GoogleGeometry getGoogleGeometry()
    {
        return geocoderGeometry;
    }

    @Override
    public final boolean isCacheable()
    {
        return false;
    }
}
