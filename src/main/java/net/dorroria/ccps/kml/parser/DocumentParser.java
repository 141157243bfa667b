package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.Folder;
import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.kml.obj.NetworkLink;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.kml.obj.SimpleField;
import net.dorroria.ccps.kml.obj.Style;
import net.dorroria.ccps.kml.obj.StyleMap;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a KML Document object from a parser that is at a start tag of "Document".
 * 
 */
public final class DocumentParser {

	/**
	 * A KML Document defines objects that are common to a single KML file. It also 
	 * provides a mechanism for organizing KML objects in folders. Elements such as 
	 * styles and schemas are defined in the context of a Document. 
	 *    
	 * It has the following hierarchical subelements:
	 *  +Document name="" id="" targetId=""
	 *    -name (string)
	 *    -visibility (boolean)
	 *    -open (boolean)
	 *    -address (string)
	 *    -xal:AddressDetails (string)
	 *    -phoneNumber (string)
	 *    -Snippet maxLines="" (string)
	 *    -description (string)
	 *    -AbstractView (Camera or LookAt)
	 *    -TimePrimitive (TimeStamp  or TimeSpan)
	 *    -styleUrl (anyURI)
	 *    -StyleSelector 
	 *    -Region 
	 *    -Metadata (deprecated in KML 2.2)
	 *    -ExtendedData 
	 *    -Schema (can be declared here, but is usually declared in an external KML file, specified using the schemaUrl attribute in Data) 
	 *    -Feature (Folder, NetworkLink, Placemark)
	 * 
	 * @return Document object created by parsing XML.
	 */
	public static Document handleDocumentElement(XmlPullParser xpp, Long startingSequenceId) throws XmlPullParserException, IOException {
		Document document; // The document being parsed at this call level

		// Start the style sequence IDs at the given value, if any
		if (startingSequenceId != null) {
			document = new Document(startingSequenceId);
		} else {
			document = new Document();
		}
		
		// The loop runs until the matching Document end tag, so each child handler must return
		// with the parser on its own closing tag.
		int eventType = xpp.getEventType();
		final String elName = "Document";
		String name;

		// Loop through each tag and parse according to type
		while (eventType != XmlPullParser.END_TAG || !elName.equals(xpp.getName())) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("Style".equals(xpp.getName())) {
					Style style = StyleParser.handleStyleElement(xpp);

					// Each Style takes the current counter and advances it; three styles starting
					// at 1 get 1, 2 and 3, leaving the counter at 4.
					style.sequenceId = document.sequenceId;
					document.sequenceId++;
					// A repeated style id replaces the stored object but keeps its original
					// position in the linked map.
					document.styles.put(style.id, style);
				} else if ("StyleMap".equals(xpp.getName())) {
					int index = Util.getAttributeIndex(xpp, "id");
					String id = null;
					if (index >= 0) {
						id = xpp.getAttributeValue(index);
					}

					StyleMap styleMap = new StyleMap(id);

					// Parse the style map key/value pairs in the style map
					int eventType1 = xpp.getEventType();
					while (eventType1 != XmlPullParser.END_TAG || !"StyleMap".equals(xpp.getName())) {
						if (eventType1 == XmlPullParser.START_TAG) {
							if ("Pair".equals(xpp.getName())) {
								StyleMap.Pair pair = new StyleMap.Pair();

								// Parse the style map key/value pair's attributes
								eventType1 = xpp.getEventType();
								while (eventType1 != XmlPullParser.END_TAG
										|| !"Pair".equals(xpp.getName())) {
									if (eventType1 == XmlPullParser.START_TAG) {
										if ("key".equals(xpp.getName())) {
											// Trimmed so that surrounding whitespace does not stop
											// a match on "normal" in Document.getStyle.
											pair.key = Util.getSimpleElementValue("key", xpp).trim();
										} else if ("styleUrl".equals(xpp.getName())) {
											pair.styleUrl = Util.getSimpleElementValue("styleUrl", xpp).trim();
										} else if ("Style".equals(xpp.getName())) {
											pair.style = StyleParser.handleStyleElement(xpp);
										}
									}
									eventType1 = xpp.next();
								}

								// A pair without a key element is stored under a null key.
								styleMap.pairs.put(pair.key, pair);
							}
						}
						eventType1 = xpp.next();
					}

					// A StyleMap without an id attribute is stored under a null key.
					document.styleMaps.put(styleMap.id, styleMap);
				} else if ("NetworkLink".equals(xpp.getName())) {
					NetworkLink networkLink = NetworkLinkParser.handleNetworkLinkElement(xpp);
					document.networkLinks.add(networkLink);
				} else if ("Folder".equals(xpp.getName())) {
					// The folder gets the counter's current value, and styles in documents inside
					// it do not advance this document's counter.
					Folder folder = FolderParser.handleFolderElement(xpp, document.sequenceId);										
					document.folders.add(folder);			
				} else if ("Placemark".equals(xpp.getName())) {
					Placemark placemark = PlacemarkParser.handlePlacemarkElement(xpp);
					document.placemarks.add(placemark);
				} else if ("GroundOverlay".equals(xpp.getName())) {
					GroundOverlay groundOverlay = GroundOverlayParser.handleGroundOverlayElement(xpp);
					document.groundOverlays.add(groundOverlay);
				} else if ("Schema".equals(xpp.getName())) {
					net.dorroria.ccps.kml.obj.Schema schema = new net.dorroria.ccps.kml.obj.Schema();

					// Parse the schema attributes
					int index = Util.getAttributeIndex(xpp, "id");
					if (index >= 0) {
						schema.id = xpp.getAttributeValue(index);
					}
					index = Util.getAttributeIndex(xpp, "name");
					if (index >= 0) {
						schema.name = xpp.getAttributeValue(index);
					}								

					// Parse the simple field elements in the schema
					int eventType1 = xpp.getEventType();
					// Only the name and type attributes of SimpleField are read; other children
					// are passed over by the same loop.
					while (eventType1 != XmlPullParser.END_TAG || !"Schema".equals(xpp.getName())) {
						if (eventType1 == XmlPullParser.START_TAG) {
							if ("SimpleField".equals(xpp.getName())) {
								SimpleField simpleField = new SimpleField();

								// Parse the simple field attributes
								index = Util.getAttributeIndex(xpp, "name");
								if (index >= 0) {
									simpleField.name = xpp.getAttributeValue(index);
								}
								index = Util.getAttributeIndex(xpp, "type");
								if (index >= 0) {
									simpleField.type = xpp.getAttributeValue(index);
								}

								schema.simpleFields.add(simpleField);
							}							
						}
						eventType1 = xpp.next();
					}

					document.schemas.add(schema);
				} else {
					// Any other start tag is offered to the name reader; only a non-null result
					// replaces the name, so a later name element wins.
					name = Util.getSimpleElementValue("name", xpp);
					if (name != null) {
						document.name = name;
					}										
				}
			} 
			// The StyleMap and Schema loops stop on their end tag, and this step moves past it.
			eventType = xpp.next();
		}

		return document;
	}
}
