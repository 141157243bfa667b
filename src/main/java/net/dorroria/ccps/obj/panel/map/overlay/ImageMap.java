/*
 * Holds a named image map: a list of clickable areas, each with a geometry, link, id, title and
 * description.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

@SuppressWarnings("WeakerAccess")
public final class ImageMap {
    private String name;
    public List<Area> areas;

    public ImageMap(String name) {
        this.name = name;
        this.areas = new LinkedList<Area>();
    }

    public static final class Area {
        public String description;
        public Geometry geometry;
        public String href;
        public String id;
        public String title;

        public Area() {
            super();
        }

        public final void setText(String text) {
            if (text != null) {
                // The first line becomes the title and the rest the description, e.g. "Road\nMain
                // St\nOpen" gives title "Road", description "Main St\nOpen"; single-line text
                // leaves the description unchanged.
                String[] splitText = text.split("\n");
                // String.split drops trailing empty strings, so text like "\n" yields an empty
                // array and nothing is set.
                if (splitText.length > 0) {
                    this.title = splitText[0];
                    if (splitText.length > 1) {
                        StringBuilder descriptionBuilder = new StringBuilder();
                        for (int i = 1; i < splitText.length; i++) {
                            if (i > 1) {
                                descriptionBuilder.append("\n");
                            }
                            descriptionBuilder.append(splitText[i]);
                        }

                        this.description = descriptionBuilder.toString();
                    }
                }
            }
        }
    }
}
