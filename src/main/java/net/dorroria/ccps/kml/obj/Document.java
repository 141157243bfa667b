package net.dorroria.ccps.kml.obj;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Defines an object that represents a KML document object.
 *
 */
public final class Document {
	
	public String parentId = null;
	public String name;

	/**
	 * Linked maps keep insertion order, so iteration follows document order; a repeated ID
	 * replaces the earlier entry's value.
	 */
	public HashMap<String, Style> styles = new LinkedHashMap<String, Style>(); // Key is style ID
	public HashMap<String, StyleMap> styleMaps = new LinkedHashMap<String, StyleMap>(); // Key is style map ID
	public List<Folder> folders = new LinkedList<>();
	public List<Placemark> placemarks = new LinkedList<>();
	public List<GroundOverlay> groundOverlays = new LinkedList<>();
	public List<net.dorroria.ccps.kml.obj.Schema> schemas = new LinkedList<net.dorroria.ccps.kml.obj.Schema>(); 
	public List<NetworkLink> networkLinks = new LinkedList<NetworkLink>(); 
	/**
	 * Starts at 1 unless the constructor taking a value overrides it; the parser hands it to each
	 * Style and then increments it.
	 */
	public Long sequenceId = 1L; // Used by client to give sequence IDs to objects
	

	public Document() {
	}
	
	public Document(Long sequenceId) {
		this();
		this.sequenceId = sequenceId;
	}

	
	
	/**
	 * Looks up a style by ID: plain styles first, then a style map resolved through its "normal"
	 * pair or else its first pair, then documents held in top-level folders. Returns null if
	 * nothing matches.
	 */
	public final Style getStyle(String styleId) {
		Style style = styles.get(styleId);

		// If we don't have a simple style, check the style maps
		if (style == null) {
			StyleMap styleMap = styleMaps.get(styleId);
			if (styleMap != null) {
				StyleMap.Pair pair = styleMap.pairs.get("normal"); // Get the "normal" style
				
				// The KML doc didn't have a 'normal' function, so just get the first key/value pair 
				if (pair == null) {
					Map<String, StyleMap.Pair> pairs = styleMap.pairs;
					if (!pairs.isEmpty()) {
						// pairs is a HashMap, so which pair comes first does not follow document
						// order.
						pair = pairs.values().iterator().next(); // Use the first pair
					}
				}

				// We have a valid style map key/value pair
				if (pair != null) {
					// An inline style wins over a styleUrl; a styleUrl naming styleId is not
					// followed, since that would look up the same map again.
					if (pair.style != null) {
						style = pair.style;
					} else if (pair.styleUrl != null && !(pair.styleUrl.startsWith("#") ? pair.styleUrl.substring(1) : pair.styleUrl).equals(styleId)) {
						String newStyleId = pair.styleUrl;
						if (newStyleId.startsWith("#")) {
							newStyleId = newStyleId.substring(1); // Doc style URL's always start with '#'
						}						
						style = getStyle(newStyleId); // Recursive call to lookup style by its ID
					}
				}
			}
		}

		// Check nested folders for the desired style
		if (style == null) {
			// Only documents held directly in this document's folders are searched, not folders
			// nested deeper; the first match wins.
			for (Folder nestedFolder : folders) {
				for (Document nestedDoc : nestedFolder.documents) {  
					style = nestedDoc.getStyle(styleId);
					if (style != null) {
						return style;
					}
				}
			}			
		}
		
		return style;
	}

	
	
	/**
	 * Return a recursive list of all placemarks, given a folder ID filter, if the filter is not null.
	 * This will include nested sub-folders within the found folder, and all nested sub-folder objects.
	 * @param folderName Case-sensitive name of folder to look for or for all if == null. 
	 * @return List of placemarks. The list may be empty.
	 */
	public final List<Placemark> getAllFolderPlacemarksRecursive(String folderName) {
		List<Placemark> placemarkList = new LinkedList<>();

		// The document's own placemarks count only when no filter is given or the filter equals
		// the document's name.
		if (folderName == null || folderName.equals(this.name)) {
			placemarkList.addAll(this.placemarks);
		}

		getFoldersPlacemarks(placemarkList, folders, folderName, folderName == null);
		return placemarkList;
	}

	/**
	 * Recursive helper method for the same method in this class.
	 */
	private void getFoldersPlacemarks(List<Placemark> filteredPlacemarkList, List<Folder> srcFolderList, 
			String folderName, boolean addAll) {
		// isRecursive keeps the value passed in, so siblings of a matching folder are still tested
		// by name; a match sets addAll, which the nested calls inherit.
		boolean isRecursive = addAll;

		// Recursion happens only inside a folder that is taken, so folders below a non-matching
		// folder are never examined.
		for (Folder srcFolder : srcFolderList) {
			// Handle edge case where a folder within the parent folder matches name we bypass filter and add all otherwise.
			if (folderName != null) {
				if (!addAll && srcFolder.name.equals(folderName)) {
					addAll = true;
				}
			}

			// If this folder name matches the filter, or we add all regardless, get all placemarks
			if (isRecursive || folderName == null || srcFolder.name.equals(folderName)) {
				filteredPlacemarkList.addAll(srcFolder.placemarks);
				getFoldersPlacemarks(filteredPlacemarkList, srcFolder.folders, folderName, addAll);

				// Check for any folder KML within the folder
				for (Document doc : srcFolder.documents) {
					// Documents inside a taken folder contribute all their placemarks, with no
					// filter applied.
					filteredPlacemarkList.addAll(doc.getAllFolderPlacemarksRecursive(null));
				}
			}
		}
	}


	/**
	 * Return a recursive list of all ground overlays, given a folder ID filter, if the filter is not null.
	 * This will include nested sub-folders within the found folder, and all nested sub-folder objects.
	 * @param folderName Case-sensitive name of folder to look for or for all if == null. 
	 * @return List of ground overlays. The list may be empty.
	 */
	public final List<GroundOverlay> getAllFolderGroundOverlaysRecursive(String folderName) {
		// Same filter rules as the placemark walk, but documents held in folders are not searched
		// for ground overlays.
		List<GroundOverlay> groundOverlayList = new LinkedList<>();

		if (folderName == null || folderName.equals(this.name)) {
			groundOverlayList.addAll(this.groundOverlays);
		}

		getFoldersGroundOverlays(groundOverlayList, folders, folderName, folderName == null);
		return groundOverlayList;
	}

	/**
	 * Recursive helper method for the same method in this class.
	 */
	private void getFoldersGroundOverlays(List<GroundOverlay> filteredGroundOverlaysList, List<Folder> srcFolderList, 
			String folderName, boolean addAll) {
		boolean isRecursive = addAll;

		for (Folder srcFolder : srcFolderList) {
			// Handle edge case where a folder within the parent folder matches name we bypass filter and add all otherwise.
			if (folderName != null) {
				if (!addAll && srcFolder.name.equals(folderName)) {
					addAll = true;
				}
			}

			// If this folder name matches the filter, or we add all regardless, get all ground overlays
			if (isRecursive || folderName == null || srcFolder.name.equals(folderName)) {
				filteredGroundOverlaysList.addAll(srcFolder.groundOverlays);
				getFoldersGroundOverlays(filteredGroundOverlaysList, srcFolder.folders, folderName, addAll);
			}
		}
	}
}
