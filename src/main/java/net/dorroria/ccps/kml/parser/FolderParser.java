package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.Folder;
import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a KML Folder object from a parser that is at a start tag of "Folder".
 * 
 */
public final class FolderParser {

	/**
	 * A <Folder> is used to arrange other Features hierarchically. 
	 * A Feature is a Placemark, a Folder, or a NetworkLink. 
	 * A Folder does not contain a geometric element itself.
	 * <kml>
	 *   <Folder id="folder_1">
	 *   </Folder>
	 * </kml>
	 * 
	 * It has the following hierarchical subelements:
	 *  +Folder id="" targetId=""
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
	 *    -Feature (Folder, NetworkLink, Placemark)
	 * 
	 * @return Folder object created by parsing XML.
	 */
	public static Folder handleFolderElement(XmlPullParser xpp, Long startingSequenceId) throws XmlPullParserException, IOException {
		Folder folder = new Folder();

		// Needed because otherwise the loop would see this start tag, match "Folder" and recurse
		// on the same element.
		xpp.next(); // Skip "Folder" start <Folder> tag

		int eventType = xpp.getEventType();
		final String elName = "Folder";
		String name;
		String description;

		// Loop through each tag and parse according to type
		while (eventType != XmlPullParser.END_TAG || !elName.equals(xpp.getName())) {
			if (eventType == XmlPullParser.START_TAG) {

				if ("Folder".equals(xpp.getName())) {
					// Nested folders and documents all receive the same startingSequenceId, not a
					// value advanced by earlier siblings.
					Folder nestedFolder = handleFolderElement(xpp, startingSequenceId);
					folder.folders.add(nestedFolder);

				} else if ("Placemark".equals(xpp.getName())) {
					Placemark placemark = PlacemarkParser.handlePlacemarkElement(xpp);
					folder.placemarks.add(placemark);

				} else if ("GroundOverlay".equals(xpp.getName())) {
					GroundOverlay groundOverlay = GroundOverlayParser.handleGroundOverlayElement(xpp);
					folder.groundOverlays.add(groundOverlay);

				} else if ("Document".equals(xpp.getName())) {
					Document document = DocumentParser.handleDocumentElement(xpp, startingSequenceId); // Immediately parse the document
					folder.documents.add(document);

				} else {
					// Folder properties
					name = Util.getSimpleElementValue("name", xpp);
					if (name != null) {
						folder.name = name;
					}

					description = Util.getSimpleElementValue("description", xpp);
					if (description != null) {
						folder.description = description;
					}
				}
			} 
			eventType = xpp.next();
		}	
		return folder;
	}
}
