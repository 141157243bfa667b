package net.dorroria.ccps.geopackage;

import java.io.File;
import java.io.FilenameFilter;

import net.dorroria.ccps.ScriptCallable;

/**
 * Model of a GeoPackage. This class is a specialized directory that contains zero
 * or more GeoPackage files. It does not actually contain any GeoPackages itself.
 */
public final class GeoPackageDir extends GeoPackage {

	/**
	 * Result of the last listing. It stays null while the folder has never existed.
	 */
	private File[] files;

	public GeoPackageDir(File geoPackageFile) {
		super(geoPackageFile);

		getGeoPackageFiles();
	}

	public final File[] getGeoPackageFiles() {
		// When the folder is missing, the previous listing is returned unchanged.
		if (getGeoPackageFile().exists()) {
			files = getGeoPackageFile().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File folder, String name) {
					// Matches the name suffix case-sensitively.
					return name.endsWith(".gpkg") || name.endsWith(".sgpkg");
				}
			});
		}
		return files;
	}

	/**
	 * Returns a description of the GeoPackageDir
	 *
	 * @return a string containing the number of GeoPackages
	 */
	@ScriptCallable
	@Override
	public final String getDescription() {
		File[] list = getGeoPackageFiles();
		return "Contains " + (list == null ? 0 : list.length) + " GeoPackages";
	}
}
