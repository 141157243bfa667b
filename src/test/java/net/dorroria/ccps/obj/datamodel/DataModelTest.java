package net.dorroria.ccps.obj.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.parser.datamodel.DatamodelParser;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the data model of smartpro.xml opened at start, SQL with arguments, attach/detach with upgrade scripts. */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

	@Test
	public void databasesUpgradeAttachAndQuery() throws Exception {
		Host.start(null);
		// the primary and the onStart secondary of smartpro.xml are open and upgraded to version 1
		assertEquals(1, Host.run("return SQL:selectInteger(\"SELECT version FROM version\");"));
		assertEquals(Arrays.asList("version", "knownGeoPackages", "service_layers", "preferences"),
				Host.run("return SQL:selectColumnStrings(\"SELECT name FROM user.sqlite_master WHERE type = 'table'\");"));
		// values go in as arguments
		assertEquals("it's", Host.run("SQL:execute(\"INSERT INTO inspections (notes) VALUES (?)\", {\"it's\"}); "
				+ "return SQL:selectString(\"SELECT notes FROM inspections WHERE notes = ?\", {\"it's\"});"));

		XmlPullParser xml = XmlPullParserFactory.getXmlPullParser(new StringReader("<DataModel>"
				+ "<SecondaryDatabase name=\"notes\" load=\"onDemand\" type=\"sqlite\">"
				+ "<Script version=\"1\">SQL:execute(\"CREATE TABLE notes.n (t TEXT)\");</Script>"
				+ "<Script version=\"2\">SQL:execute(\"INSERT INTO notes.n VALUES ('v2')\");</Script>"
				+ "</SecondaryDatabase>"
				+ "<SecondaryDatabase name=\"features\" load=\"onDemand\" type=\"gpkg\">"
				+ "<Script version=\"1\">SQL:execute(\"CREATE TABLE features.f (id INTEGER)\");</Script>"
				+ "</SecondaryDatabase></DataModel>"));
		xml.nextTag();
		DatamodelParser.handleDatamodelElement(xml);

		// attaching runs the scripts newer than the stored version, once
		String attach = "DataModel:getInstance():attachDatabase(\"notes\", \"notes\", \"\"); ";
		assertEquals(2, Host.run(attach + "return SQL:selectInteger(\"SELECT version FROM notes.version\");"));
		assertEquals(1, Host.run(attach + "return SQL:selectInteger(\"SELECT count(*) FROM notes.n\");"));
		Host.run("DataModel:getInstance():detachDatabase(\"notes\");");
		assertFalse(DataModel.isDatabaseAttached("notes"));

		// a GeoPackage database gets the GeoPackage base tables (SpatiaLite)
		Host.run("DataModel:getInstance():attachDatabase(\"features\", \"features\", \"\");");
		assertTrue(DataModel.isDatabaseAttached("features"));
		assertEquals(1, Host.run("return SQL:selectInteger(\"SELECT count(*) FROM features.sqlite_master WHERE name = 'gpkg_contents'\");"));

		// rekey of a plain file needs SQLCipher's sqlcipher_export: it fails and leaves the file as it was
		assertEquals(false, Host.run("return DataModel:getInstance():changeDatabasePassword(\"notes\", \"notes\", \"notes\", \"\", \"pw\");"));
		// and so does the PRAGMA key/rekey of a keyed file
		assertEquals(false, Host.run("return DataModel:getInstance():changeDatabasePassword(\"notes\", \"notes\", \"notes\", \"old-key\", \"new-key\");"));
		Host.run(attach);
		assertEquals(1, Host.run("return SQL:selectInteger(\"SELECT count(*) FROM notes.n\");"));
	}
}
