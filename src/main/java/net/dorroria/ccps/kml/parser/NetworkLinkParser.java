package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Link;
import net.dorroria.ccps.kml.obj.NetworkLink;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class exposes the method {@link #handleNetworkLinkElement(org.xmlpull.v1.XmlPullParser)
 * } which reads and returns fully parsed NetworkLink instances from the
 * provided parser
 *
 */
public final class NetworkLinkParser {

    /**
     * This method will create and populate a {@link NetworkLink} instance from
     * the elements of the {@link XmlPullParser} instance currently being read
     * from. That is, it builds the {@link NetworkLink} instance that this
     * parser instance has stopped on.
     *
     * @param parser The {@link XmlPullParser} currently pointing at a start
     * tag with a name named "NetworkLink".
     *
     * @return The parsed {@link NetworkLink} object.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static NetworkLink handleNetworkLinkElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        NetworkLink networkLink = new NetworkLink();

        //begin handling of NetworkLink element
        for (int eventType = parser.getEventType();
                (eventType == XmlPullParser.END_TAG && "NetworkLink".equals(parser.getName())) == false;
                eventType = parser.next()) {

            if (eventType == XmlPullParser.START_TAG) {
                if ("Link".equals(parser.getName())) {
                    //begin handling of Link element present in NetworkLink
                    Link link = new Link();
                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "Link".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String href = Util.getSimpleElementValue("href", parser);
                            if (href != null) {
                                link.href = href;
                            }
                        }
                    }
                    //end handling of Link element present in NetworkLink
                    networkLink.link = link;
                } else {
                    //handle sub elements of the NetworkLink element if any
                    String name = Util.getSimpleElementValue("name", parser);
                    if (name != null) {
                        networkLink.name = name;
                    }
                    String refreshVisibility = Util.getSimpleElementValue("refreshVisibility", parser);
                    if (refreshVisibility != null) {
                        networkLink.refreshVisibility = refreshVisibility;
                    }
                    String flyToView = Util.getSimpleElementValue("flyToView", parser);
                    if (flyToView != null) {
                        networkLink.flyToView = flyToView;
                    }
                }
            }
        }
        /*
         * TODO : add support for other Network Link elements
         * Open, Region(Lod, LatLonAltBox etc), others(TimePrimitive and Snippet)
         */
        return networkLink;
    }
}
