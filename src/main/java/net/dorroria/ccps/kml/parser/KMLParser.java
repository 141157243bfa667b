package net.dorroria.ccps.kml.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpRequest;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.Folder;
import net.dorroria.ccps.kml.obj.Kml;
import net.dorroria.ccps.kml.obj.NetworkLink;
import net.dorroria.ccps.kml.obj.NetworkLinkControl;
import net.dorroria.ccps.kml.obj.Update;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.XmlPullParserFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KMLParser {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * This method attempts to parse the KML document pointed to using the URL
     * provided as the input parameter. This will be the top level KML doc that
     * can hierarchically be made up of zero or more KML docs per referenced
     * network links.
     *
     * @param kmlUrl The url of the KML document to be fetched and parsed.
     * @param processedLinks Cache of links parsed to prevent infinite recursion.
     *
     * @return A kml object encapsulation the top level KML document and any
     * other KML documents it is hierarchically made up of by way of network
     * links, or null if fetching or parsing failed.
     */
    private static Kml parseKML(String kmlUrl, Set<String> processedLinks) {
        HttpResponse kmlHttpResponse = null;
        try {
            HttpHost host = HttpClientFactory.createHttpHost(kmlUrl);
            HttpRequest get = HttpClientFactory.createHttpGet(kmlUrl);
            kmlHttpResponse = HttpClientManager.getBasicAuthHttpClient(host).httpClient.execute(host, get);

            return KMLParser.parseKML(kmlHttpResponse.getContentAsStream(), processedLinks);
        } catch (Exception e) {
            LOG.error(KMLParser.class, "Failed to parse kml using url: " + kmlUrl, e);
            return null;
        } finally {
            if (null != kmlHttpResponse) {
                kmlHttpResponse.consumeContent();
            }
        }
    }

    /**
     * This method attempts to parse the KML document pointed to using the input
     * stream provided as the input parameter. This input stream will be for the
     * top level KML doc that can hierarchically be made up of zero or more KML
     * docs per referenced network links.
     *
     * @param kmlInputStream The input stream of the KML document to be fetched
     * and parsed.
     *
     * @return A kml object encapsulation the top level KML document and any
     * other KML documents it is hierarchically made up of by way of network
     * links.
     */
    public static Kml parseKML(InputStream kmlInputStream) {
        return KMLParser.parseKML(kmlInputStream, null);
    }

    /**
     * This method attempts to parse the KML document pointed to using the input
     * stream provided as the input parameter. This input stream will be for the
     * top level KML doc that can hierarchically be made up of zero or more KML
     * docs per referenced network links.
     *
     * @param kmlInputStream The input stream of the KML document to be fetched
     * and parsed.
     * @param processedLinks Cache of links parsed to prevent infinite recursion.
     *
     * @return A kml object encapsulation the top level KML document and any
     * other KML documents it is hierarchically made up of by way of network
     * links.
     */
    private static Kml parseKML(InputStream kmlInputStream, Set<String> processedLinks) {
        Kml kml = null;
        XmlPullParser parser = null;
        Reader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(kmlInputStream, "UTF-8"));
            parser = XmlPullParserFactory.getXmlPullParser(reader);

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "kml".equals(parser.getName())) {
                    kml = handleKmlElement(parser);
                }
            }
            parser.setInput(null);
        } catch (Exception e) {
            LOG.error(KMLParser.class, "Failed to parse KML.", e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn(KMLParser.class, "Failed to close KML Reader.", e);
                }
            }
        }

        if (null != kml) {
            kml.documents = KMLParser.processNetworkLinksKml(kml,
                    (null == processedLinks ? new HashSet<String>() : processedLinks));
        }
        return kml;
    }

    private static List<Document> processNetworkLinksKml(Kml kml, Set<String> processedLinks) {
        List<Document> kmlDocs = new LinkedList<Document>();
        // a linked document that failed to load yields no documents
        if (null == kml) {
            return kmlDocs;
        }
        if (null != kml.documents) {
            kmlDocs.addAll(kml.documents);
            for (Document doc : kml.documents) {
                // a Document's own network links are followed with the top-level ones below
                kml.networkLinks.addAll(doc.networkLinks);
                if (null != doc.folders) {
                    for (Folder folder : doc.folders) {
                        kmlDocs.addAll(processNetworkLinksFolder(folder, processedLinks));
                    }
                }
            }
        }
        if (null != kml.networkLinks) {
            for (NetworkLink nl : kml.networkLinks) {
                if (null != nl.link) {
                    final String href = nl.link.href;
                    if (!processedLinks.contains(href)) {
                        processedLinks.add(href);
                        Kml nlKml = KMLParser.parseKML(href, processedLinks);
                        if (null != nlKml && null != nlKml.documents) {
                            kmlDocs.addAll(nlKml.documents);
                        }
                    }
                }
            }
        }
        if (null != kml.networkLinkControls) {
            for (NetworkLinkControl nlc : kml.networkLinkControls) {
                if (null != nlc.update) {
                    final String href = nlc.update.targetHref;
                    if (!processedLinks.contains(href)) {
                        processedLinks.add(href);
                        Kml nlcKml = KMLParser.parseKML(href, processedLinks);
                        if (null != nlcKml && null != nlcKml.documents) {
                            kmlDocs.addAll(nlcKml.documents);
                        }
                    }
                }
            }
        }
        return kmlDocs;
    }

    private static List<Document> processNetworkLinksFolder(Folder folder, Set<String> processedLinks) {
        List<Document> docsToReturn = new LinkedList<Document>();

        if (null != folder.documents) {
            for (Document doc : folder.documents) {
                doc.parentId = folder.name;

                docsToReturn.add(doc);

                if (null != doc.networkLinks) {
                    for (NetworkLink nl : doc.networkLinks) {
                        if (null != nl.link) {
                            final String href = nl.link.href;
                            if (!processedLinks.contains(href)) {
                                processedLinks.add(href);
                                Kml kml = KMLParser.parseKML(href, processedLinks);
                                if (null != kml && null != kml.documents) {
                                    docsToReturn.addAll(kml.documents);
                                }
                            }
                        }

                    }
                }
                if (null != doc.folders) {
                    for (Folder innerFolder : doc.folders) {
                        docsToReturn.addAll(processNetworkLinksFolder(innerFolder, processedLinks));
                    }
                }
            }
        }
        return docsToReturn;
    }

    /**
     * This method attempts to handle any KML element found in the KML document.
     *
     * @param parser XmlPullParser having reached a Start Tag of value KML.
     *
     * @return Kml object encapsulating the KML element of this KML doc along
     * with decoded spatial and display data in this document.
     *
     * @throws XmlPullParserException In the event that there is a parsing
     * exception.
     * @throws IOException On any input/output exception while parsing.
     */
    private static Kml handleKmlElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        Kml kml = new Kml();

        for (int eventType = parser.getEventType();
                (eventType == XmlPullParser.END_TAG && "kml".equals(parser.getName())) == false;
                eventType = parser.next()) {

            if (eventType == XmlPullParser.START_TAG) {
                if ("Document".equals(parser.getName())) {

                    kml.documents.add(DocumentParser.handleDocumentElement(parser, null));

                } else if ("NetworkLink".equals(parser.getName())) {

                    kml.networkLinks.add(NetworkLinkParser.handleNetworkLinkElement(parser));

                } else if ("NetworkLinkControl".equals(parser.getName())) {
                    //begin handling of NetworkLinkControl element
                    NetworkLinkControl networkLinkControl = new NetworkLinkControl();

                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "NetworkLinkControl".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("Update".equals(parser.getName())) {
                                //begin handling of Update element present in NetworkLinkControl
                                Update update = new Update();
                                for (eventType = parser.getEventType();
                                        (eventType == XmlPullParser.END_TAG && "Update".equals(parser.getName())) == false;
                                        eventType = parser.next()) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        //handle sub elements of Update Element
                                        String targetHref = Util.getSimpleElementValue("targetHref", parser);
                                        if (targetHref != null) {
                                            update.targetHref = targetHref;
                                        }
                                    }
                                }
                                //end handling of Update element present in NetworkLinkControl
                                networkLinkControl.update = update;
                            } else {
                                //handle sub elements of the NetworkLinkControl element if any
                                String minRefreshPeriod = Util.getSimpleElementValue("minRefreshPeriod", parser);
                                if (minRefreshPeriod != null) {
                                    networkLinkControl.minRefreshPeriod = minRefreshPeriod;
                                }
                                String maxSessionLength = Util.getSimpleElementValue("maxSessionLength", parser);
                                if (maxSessionLength != null) {
                                    networkLinkControl.maxSessionLength = maxSessionLength;
                                }
                                String cookie = Util.getSimpleElementValue("cookie", parser);
                                if (cookie != null) {
                                    networkLinkControl.cookie = cookie;
                                }
                                String message = Util.getSimpleElementValue("message", parser);
                                if (message != null) {
                                    networkLinkControl.message = message;
                                }
                                String linkName = Util.getSimpleElementValue("linkName", parser);
                                if (linkName != null) {
                                    networkLinkControl.linkName = linkName;
                                }
                                String linkDescription = Util.getSimpleElementValue("linkDescription", parser);
                                if (linkDescription != null) {
                                    networkLinkControl.linkDescription = linkDescription;
                                }
                                int linkSnippetMaxLineIndex = Util.getAttributeIndex(parser, "maxLines");
                                if (linkSnippetMaxLineIndex >= 0) {
                                    networkLinkControl.maxLines = parser.getAttributeValue(linkSnippetMaxLineIndex);
                                }
                                String linkSnippet = Util.getSimpleElementValue("linkSnippet", parser);
                                if (linkSnippet != null) {
                                    networkLinkControl.linkSnippet = linkSnippet;
                                }

                                String expires = Util.getSimpleElementValue("expires", parser);
                                if (expires != null) {
                                    networkLinkControl.expires = expires;
                                }
                                /*
                                 * TODO add support for AbstractView elements(LookAt *or Camera)
                                 */
                            }
                        }
                    }
                    //add parsed NetworkLinkControl to the list of networkLinkControls in the Kml
                    kml.networkLinkControls.add(networkLinkControl);
                    //end handling of NetworkLinkControl element
                } else if ("Placemark".equals(parser.getName())) {
                    kml.placemarks.add(PlacemarkParser.handlePlacemarkElement(parser));
                }
            }
        }

        return kml;
    }
}
