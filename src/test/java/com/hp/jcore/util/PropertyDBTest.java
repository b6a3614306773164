/*
 * Covers PropertyDB: dotted keys that create nested subkeys, typed getters that fall back to a
 * default, parsing a file into a DB named by its root element, scanning a directory by extension,
 * and writing the DB out again with toString.
 */
package com.hp.jcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PropertyDBTest {
	@Test
	public void dottedKeysReachSubkeysThatASetCreates() {
		PropertyDB db = new PropertyDB("Root");
		// "A.B" creates subkey A with subkey B under it; a null key sets a value at the top level.
		db.setString("A.B", "name", "value");
		db.setString(null, "top", "1");
		assertEquals("value", db.getString("A.B", "name"));
		assertEquals("value", db.getSubkeyDB("A").getString("B", "name"));
		assertEquals(new Vector(Arrays.asList("B")), db.getSubkeys("A"));
		// A missing path gives an empty vector from getSubkeys and null from getSubkeyDB.
		assertEquals(new Vector(), db.getSubkeys("No.Such"));
		assertNull(db.getSubkeyDB("A.C"));
	}

	@Test
	public void absentAndUnparsableValuesGiveTheDefault() {
		PropertyDB db = new PropertyDB("Root");
		db.setString(null, "port", "x1");
		db.setString(null, "flag", "yes");
		db.setString(null, "count", "12");
		// "x1" is not an integer, so the default 5 is returned.
		assertEquals(5, db.getInteger(null, "port", 5));
		assertEquals(7L, db.getLong(null, "absent", 7L));
		assertEquals(12L, db.getLong(null, "count", 7L));
		assertTrue(db.getBoolean(null, "flag", true));
		// Subkey "No" does not exist, so the default false is returned.
		assertFalse(db.getBoolean("No", "flag", false));
		assertEquals("def", db.getString(null, "absent", "def"));
	}

	@Test
	public void filesAreReadAndScannedAndTheirFailuresCounted() throws Exception {
		File dir = Files.createTempDirectory("pdb").toFile();
		Files.writeString(new File(dir, "a.dmc").toPath(),
				"<Module><ClassName>x.Y</ClassName><Sub><Port>1</Port></Sub></Module>");
		// Not well formed, so the file constructor throws DBParseException.
		Files.writeString(new File(dir, "b.dmc").toPath(), "<Broken><ClassName>x</Broken>");
		Files.writeString(new File(dir, "c.txt").toPath(), "<Other/>");

		PropertyDB module = new PropertyDB(new File(dir, "a.dmc"));
		assertEquals("Module", module.getDBName());
		assertEquals(1, module.getInteger("Sub", "Port", 0));
		try {
			new PropertyDB(new File(dir, "b.dmc"));
			fail("parsed a file that is not well formed");
		} catch (DBParseException expected) {
		}

		PropertyDB db = new PropertyDB("Modules");
		// a.dmc and b.dmc match the extension and c.txt does not; only a.dmc parses, so Module is
		// the only subkey added.
		assertEquals(1, db.scanFilespec(dir.getPath(), ".dmc"));
		assertEquals(new Vector(Arrays.asList("Module")), db.getSubkeys(null));

		// toString gives the DB back in file form
		File copy = new File(dir, "copy.cfg");
		Files.writeString(copy.toPath(), db.toString());
		// The text written out parses back, with ClassName still under Module.
		assertEquals("x.Y", new PropertyDB(copy).getString("Module", "ClassName"));
	}
}
