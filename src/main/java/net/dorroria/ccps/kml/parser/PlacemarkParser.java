package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.ExtendedData;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.kml.obj.SchemaData;
import net.dorroria.ccps.kml.obj.SimpleData;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PlacemarkParser {
    
    /**
     * This method will create and populate a {@link Placemark} instance from
     * the elements of the {@link XmlPullParser} instance currently being read
     * from. That is, it builds the {@link Placemark} instance that this parser
     * instance has stopped on.
     *
     * @param parser The {@link XmlPullParser} currently pointing at a start
     * tag with a name named "Placemark".
     *
     * @return The parsed {@link Placemark} object.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static Placemark handlePlacemarkElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Placemark placemark = new Placemark();
        //begin handling of Placemark element
        for (int eventType = parser.getEventType();
                (eventType == XmlPullParser.END_TAG && "Placemark".equals(parser.getName())) == false;
                eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (GeometryParser.isGeometryElement(parser.getName())) {
                    placemark.geometry = GeometryParser.handleGeometryElement(parser);
                } else if ("Style".equals(parser.getName())) {
                    placemark.style = StyleParser.handleStyleElement(parser);
                } else if ("ExtendedData".equals(parser.getName())) {
                    //begin handling of Extended data
                    //only handles SchemaData
                    ExtendedData extendedData = new ExtendedData();
                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "ExtendedData".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        /* TODO: add support for XAL:XmlBasedAddress element*/
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("SchemaData".equals(parser.getName())) {
                                //begin handling of SchemaData element
                                SchemaData schemaData = new SchemaData();
                                int schemaUrlIndex = Util.getAttributeIndex(parser, "schemaUrl");
                                if (schemaUrlIndex >= 0) {
                                    schemaData.schemaUrl = parser.getAttributeValue(schemaUrlIndex);
                                }
                                for (eventType = parser.getEventType();
                                        (eventType == XmlPullParser.END_TAG && "SchemaData".equals(parser.getName())) == false;
                                        eventType = parser.next()) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        if ("SimpleData".equals(parser.getName())) {
                                            //start handling of SimpleData elements
                                            SimpleData simpleData = new SimpleData();
                                            int nameIndex = Util.getAttributeIndex(parser, "name");
                                            if (nameIndex >= 0) {
                                                simpleData.name = parser.getAttributeValue(nameIndex);
                                            }
                                            String value = Util.getSimpleElementValue("SimpleData", parser);
                                            if (value != null) {
                                                simpleData.value = value;
                                            }
                                            schemaData.simpleDatas.add(simpleData);
                                            //end handling of SimpleData element
                                        }
                                    }
                                }
                                extendedData.schemaDatas.add(schemaData);
                                //end handling of SchemaData element
                            }
                        }
                    }
                    placemark.extendedData = extendedData;
                } else {
                    //start handling of Placemark sub elements if any
                    String value = Util.getSimpleElementValue("styleUrl", parser);
                    if (value != null) {
                        placemark.styleUrl = value;
                    }
                    value = Util.getSimpleElementValue("name", parser);
                    if (value != null) {
                        placemark.name = value;
                    }
                    value = Util.getSimpleElementValue("description", parser);
                    if (value != null) {
                        placemark.description = value;
                    }
                    //TODO : add support for remaining KML elements
                    //end handling of Placemark sub elements
                }
            }
        }
        //end handling of Placemark element
        return placemark;
    }
}
