/*
 * Asks a WPS routing service for a route from the device's best known location to a given point.
 * It fills the coordinates into a request template loaded through Requester and posts it with
 * Requester.xmlRequest to a URL taken from properties. It then pulls the output reference's href
 * attribute from the XML response with namespace-aware XPath. Null comes back when there is no
 * location, no template, a failed request or an XPath expression error.
 */
package net.dorroria.ccps.http.requester;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.xml.sax.InputSource;

public class RoutingWPSRequester {

    private final static Logger LOG = LoggerFactory.IMPL;
    @ScriptCallable
    public static String request(final Point position) {
        try {
            final Location bestKnownLocation;
            // Without a known position there is no start point, so nothing is sent.
            if ((bestKnownLocation = LocatorFactory.getLocator().getBestKnownLocation()) == null) return null;

            String xmlRequest = Requester.readRequestFromFile("requests/RoutingRequest.xml");
            if (xmlRequest == null) return null;

            // Double.toString uses exponent form for small values, so 0.0005 becomes "5.0E-4", and
            // that text is inserted as is.
            xmlRequest = xmlRequest.replace("<%=START_LONGITUDE%>", Double.toString(bestKnownLocation.getLongitude()));
            xmlRequest = xmlRequest.replace("<%=START_LATITUDE%>",  Double.toString(bestKnownLocation.getLatitude()));
            // The point's x is taken as the end longitude and its y as the end latitude.
            xmlRequest = xmlRequest.replace("<%=END_LONGITUDE%>",   Double.toString(position.getX()));
            xmlRequest = xmlRequest.replace("<%=END_LATITUDE%>",    Double.toString(position.getY()));

            final String executeResponse = Requester.xmlRequest(PropertyManager.stringValueForKey("ROUTING_WPS_URL", "http://203.0.113.10:8080/MapLinkOGCServices/GPKG?service=WPS&request=Execute"), xmlRequest);
            // The request failed or returned an error status
            if (executeResponse == null) return null;
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Maps the wps and ows prefixes used in the XPath expression to their namespace URIs;
            // without it the prefixed names could not be resolved.
            NamespaceContext ctx = new NamespaceContext() {
                private HashMap<String,String> nameSpaces = new HashMap<String, String>();
                {
                    nameSpaces.put("wps", "http://www.opengis.net/wps/1.0.0");
                    nameSpaces.put("ows", "http://www.opengis.net/ows/1.1");
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    // Ignores the given URI and lists every registered prefix.
                    return nameSpaces.keySet().iterator();
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    for (Map.Entry<String, String> e : nameSpaces.entrySet()) {
                        // The URI match ignores case, and the first entry whose value matches
                        // returns its prefix.
                        if (e.getValue().equalsIgnoreCase(namespaceURI)) {
                            return e.getKey();
                        }
                    }
                    return null;
                }

                @Override
                public String getNamespaceURI(String prefix) {
                    return nameSpaces.get(prefix);
                }
            };

            xPath.setNamespaceContext(ctx);
            // Returns the string value of the first matching href; when nothing matches, XPath
            // string conversion gives an empty string, not null.
            return xPath.evaluate("/wps:ExecuteResponse/wps:ProcessOutputs/wps:Output/wps:Reference/@href", new InputSource(new StringReader(executeResponse)));

        } catch (XPathExpressionException e) {
            // Only XPath errors are caught here; other runtime exceptions propagate to the caller.
            LOG.warn(RoutingWPSRequester.class, "Error occurred in request:", e);
        }
        return null;
    }
}
