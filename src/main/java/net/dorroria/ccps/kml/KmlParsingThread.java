/*
 * Reads a KML file, or the first .kml entry in a KMZ archive, on its own thread and turns its
 * placemarks and ground overlays into map features with converted styles. run opens the input and
 * hands it to KMLParser. It then walks the root placemarks and each document's folders, passing
 * each batch through processPlacemarks, which converts referenced and inline KML styles via
 * handleKmlStyle and convertColor. Results and status reach the caller only through the callback:
 * doBeforeParse first, kmlDocName per named document, then featuresParsed followed by
 * parsingComplete. parsingFailed is sent instead when no input is found, the parser returns null
 * or an exception is thrown. The entry stream and the archive are closed in the finally block on
 * every path.
 */
package net.dorroria.ccps.kml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.kml.obj.IconStyle;
import net.dorroria.ccps.kml.obj.Kml;
import net.dorroria.ccps.kml.obj.LineStyle;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.kml.obj.PolyStyle;
import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.kml.parser.KMLParser;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public final class KmlParsingThread extends Thread {

    private static final Logger LOG = LoggerFactory.IMPL;
    private File kmlFile;
    /**
     * Folder name passed to the document walkers; the public constructor always sets it to null.
     */
    private String folderFilter;
    private KmlFeaturesParsedCallback callback;

    /**
     * Every method is called on this parsing thread rather than on the thread that started it.
     */
    public interface KmlFeaturesParsedCallback {

        void doBeforeParse();

        void kmlDocName(String docName);

        void featuresParsed(List<KmlFeature> kmlFeatures);

        void parsingComplete();

        void parsingFailed();
    }

    public KmlParsingThread(File file, KmlFeaturesParsedCallback callback) {
        this(file, null, callback);
    }

    private KmlParsingThread(File file, String folderFilter, KmlFeaturesParsedCallback callback) {
        this.kmlFile = file;
        this.folderFilter = folderFilter;
        this.callback = callback;
        setName("KmlParsingThread");
    }

    @Override
    public final void run() {
        // Called before any file access, so it fires even when the file is later rejected.
        this.callback.doBeforeParse();
        List<KmlFeature> kmlFeatures = new LinkedList<>();
        List<Schema> schemas = new LinkedList<>();

        InputStream in = null;
        ZipFile kmzFile = null;
        try {
            // The format is chosen by file extension only: a .kmz name is opened as a zip and any
            // other name is read as plain KML.
            if (kmlFile.getName().endsWith(".kmz")) {
                kmzFile = new ZipFile(kmlFile);
                Enumeration<? extends ZipEntry> entries = kmzFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    // Only the first entry ending in .kml, in the archive's entry order, is
                    // parsed; any other KML entries are ignored.
                    if (zipEntry.getName().endsWith(".kml")) {
                        in = kmzFile.getInputStream(zipEntry);
                        break;
                    }
                }
            } else {
                in = new FileInputStream(kmlFile);
            }
            // Reached only for a KMZ with no .kml entry; the early return still runs the finally
            // block, which closes the archive.
            if (in == null) {
                this.callback.parsingFailed();
                return;
            }

            Kml kml = KMLParser.parseKML(in);
            if (kml != null) {
                List<Document> documents = kml.documents;

                List<Placemark> allFeatures = null;
                List<GroundOverlay> allGroundOverlays = null;

                // first do features in kml root
                allFeatures = kml.placemarks;
                // Root placemarks get a null document, so their "#id" style references resolve to
                // nothing and those placemarks get no style, while their inline styles take ids
                // from a counter local to this call.
                processPlacemarks(allFeatures, null, kmlFeatures);

                // now do features in documents
                if (documents != null) {
                    for (Document document : documents) {
                        if(document.name != null) {
                            // Reported once per named document, before that document's features,
                            // which are only delivered all together at the end.
                            this.callback.kmlDocName(document.name);
                        }
                        if (folderFilter == null) {
                            allFeatures = document.getAllFolderPlacemarksRecursive(null);
                        } else {
                            allFeatures = document.getAllFolderPlacemarksRecursive(folderFilter);
                        }
                        processPlacemarks(allFeatures, document, kmlFeatures);
                        if (folderFilter == null) {
                            allGroundOverlays = document.getAllFolderGroundOverlaysRecursive(null);
                        } else {
                            allGroundOverlays = document.getAllFolderGroundOverlaysRecursive(folderFilter);
                        }
                        if (allGroundOverlays != null) {
                            for (GroundOverlay gOverlay : allGroundOverlays) {
                                // Each ground overlay style takes the next value of the document's
                                // sequence counter, the same counter used for inline placemark
                                // styles, so both draw ids from one increasing sequence per
                                // document.
                                GroundOverlayFeature groundOverlayFeature = new GroundOverlayFeature(gOverlay, kmlFile);
                                // The image style is stored and linked by its id, like a placemark's style.
                                if (groundOverlayFeature.getStyle() != null) {
                                    groundOverlayFeature.getStyle().setId(document.sequenceId++);
                                }
                                kmlFeatures.add(groundOverlayFeature);
                            }
                        }
                        schemas.addAll(document.schemas);
                    }
                }
                // All features arrive in one call: root placemarks first, then for each document
                // its placemarks followed by its ground overlays.
                callback.featuresParsed(kmlFeatures);
                this.callback.parsingComplete();
            } else {
                this.callback.parsingFailed();
            }
        } catch (Exception ex) {
            // Any exception from opening, parsing or converting is logged and reported as
            // parsingFailed.
            LOG.error(KmlFeatureOverlay.class, "Failed to read " + kmlFile, ex);
            this.callback.parsingFailed();
        } finally {
            // The entry stream is closed before the archive that owns it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    LOG.warn(KmlFeatureOverlay.class, "Failed to close KML Input Stream", ioe);
                }
            }
            if (kmzFile != null) {
                try {
                    kmzFile.close();
                } catch (IOException ioe) {
                    LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", ioe);
                }
            }
        }
    }

    /**
     * Converts each placemark to a PlacemarkFeature appended to kmlFeatures, resolving its style
     * first. kmlStyles caches converted styles for this call only, so a shared style used by many
     * placemarks is converted once per call, not once per file. A null list adds nothing.
     */
    private void processPlacemarks(List<Placemark> placemarks, Document document, List<KmlFeature> kmlFeatures) {
        if (placemarks != null) {
            HashMap<String, net.dorroria.ccps.obj.panel.map.overlay.feature.Style> kmlStyles = new HashMap<>();
            Integer sequenceId = 0;
            for (Placemark pm : placemarks) {
                String styleUrl = pm.styleUrl;
                net.dorroria.ccps.obj.panel.map.overlay.feature.Style style = null;
                // A styleUrl starting with '#' names a shared style in the document, e.g. "#red"
                // looks up id "red"; a styleUrl without '#' is not looked up and the placemark's
                // inline style, if any, is used.
                if (styleUrl != null && styleUrl.startsWith("#")) {
                    String styleId = styleUrl.substring(1);
                    if (!kmlStyles.containsKey(styleId)) {
                        // shared style not converted yet, add it
                        net.dorroria.ccps.kml.obj.Style kmlStyle = document != null ? document.getStyle(styleId) : null;
                        // If the document has no such style nothing is cached and the lookup below
                        // gives null, so the placemark has no style; the lookup is repeated for
                        // the next placemark with the same url.
                        if (kmlStyle != null) {
                            handleKmlStyle(styleId, kmlStyle, kmlStyles);
                        }
                    }
                    style = kmlStyles.get(styleId);
                } else {
                    net.dorroria.ccps.kml.obj.Style kmlStyle = pm.style;
                    if (kmlStyle != null) {
                        // An existing sequenceId is kept, so a style object seen twice keeps its
                        // first id.
                        if (kmlStyle.sequenceId == null) {
                            // style doesn't have sequence id yet, give it an internal one
                            Long internalSequenceId;
                            if (document == null) {
                                // Without a document the counter restarts at 0 in every call, e.g.
                                // the first inline style among root placemarks gets 0 and the next
                                // gets 1.
                                internalSequenceId = Long.valueOf(sequenceId++);
                            } else {
                                internalSequenceId = document.sequenceId++;
                            }
                            kmlStyle.sequenceId = internalSequenceId;
                        }
                        // Inline styles have no id of their own, so a random key stores each one
                        // separately in the cache; the key is used only to fetch the result
                        // straight back.
                        String styleId = UUID.randomUUID().toString();
                        handleKmlStyle(styleId, kmlStyle, kmlStyles);
                        style = kmlStyles.get(styleId);
                    }
                }
                PlacemarkFeature kmlFeature = new PlacemarkFeature(pm, style);
                kmlFeatures.add(kmlFeature);
            }
        }
    }

    /**
     * Builds one map Style from a KML style and stores it under styleId, taking its id from the
     * KML style's sequenceId. Stroke comes from LineStyle, fill from PolyStyle, and icon image and
     * scale from IconStyle; absent parts leave the Style's defaults.
     */
    private void handleKmlStyle(String styleId, net.dorroria.ccps.kml.obj.Style kmlStyle, HashMap<String, net.dorroria.ccps.obj.panel.map.overlay.feature.Style> styleCollection) {
        Style style = new Style();
        style.setId(kmlStyle.sequenceId);
        LineStyle lineStyle = kmlStyle.lineStyle;
        style.renderStrokeInside = true;
        if (lineStyle != null) {
            if (lineStyle.color != null) {
                style.setStrokeColor(convertColor(lineStyle.color));
            }
            if (lineStyle.width != null) {
                style.setStrokeWeight(lineStyle.width);
            }
        }
        PolyStyle polyStyle = kmlStyle.polyStyle;
        if (polyStyle != null) {
            style.setFillColor(convertColor(polyStyle.color));
            // With fill off, the colour is kept but the fill is made fully transparent.
            if (!polyStyle.fill) {
                style.setFillOpacity(0.0);
            }
            // With only a PolyStyle, the stroke takes the fill colour at weight 1 so the outline
            // matches the fill.
            if (lineStyle == null) {
                // only fill style, so match stroke with fill
                style.setStrokeColor(style.getFillColor());
                style.setStrokeWeight(1d);
            }
        }
        IconStyle iconStyle = kmlStyle.iconStyle;
        if (iconStyle != null) {
            if(iconStyle.icon != null && iconStyle.icon.href != null) {
                Image image;
                // Absolute http or https hrefs are used directly; any other href is taken as
                // relative to the KML or KMZ file and turned into a file: or kmz| uri by
                // KmzImageRetriever.constructURI.
                if(iconStyle.icon.href.matches("http(s?)://.*")) {
                    image = new Image(new ExternalUrl(iconStyle.icon.href, false));
                } else {
                    image = new Image(new ExternalUrl(KmzImageRetriever.constructURI(kmlFile, iconStyle.icon.href), false));
                }
                style.image = image;
            }
            if (iconStyle.scale != null) {
                style.setImageScale(iconStyle.scale.doubleValue());
            }
        }
        styleCollection.put(styleId, style);
    }

    /**
     * KML writes colours as aabbggrr; this swaps the pair at positions six and five from the end
     * with the last two, that is the bb and rr pairs, and prefixes '#'. Example: "ff0000ff"
     * becomes "#ffff0000". Null gives null; the input must have at least six characters.
     */
    private static String convertColor(String colorIn) {
        String colorOut = null;
        if (colorIn != null) {
            char[] colorChar = colorIn.toCharArray();
            char t1 = colorChar[colorChar.length - 2];
            char t2 = colorChar[colorChar.length - 1];
            colorChar[colorChar.length - 2] = colorChar[colorChar.length - 6];
            colorChar[colorChar.length - 1] = colorChar[colorChar.length - 5];
            colorChar[colorChar.length - 6] = t1;
            colorChar[colorChar.length - 5] = t2;
            colorOut = "#" + new String(colorChar);
        }
        return colorOut;
    }

}
