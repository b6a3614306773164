/*
 * Builds an AgingHashtable with 100 as its age and a listener that records each key it is asked
 * about and lets every key except "kept" go. After a 150 sleep and a later put, "old" has aged out
 * while "kept" stayed because its listener returned false. The fresh "new" entry was never offered
 * to the listener.
 */
package com.hp.jcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AgingHashtableTest {
	@Test
	public void entriesAgeOutOnceTheListenerLetsThemGo() throws Exception {
		final List asked = new ArrayList();
		AgingHashtable table = new AgingHashtable(100);
		table.addAgeoutListener(new AgeoutListener() {
			public boolean ageoutObject(Object key, Object value) {
				asked.add(key);
				return !key.equals("kept");
			}
		});
		table.put("old", "1");
		table.put("kept", "2");
		assertEquals("1", table.get("old"));
		Thread.sleep(150);
		table.put("new", "3");

		assertNull(table.get("old"));
		assertEquals("2", table.get("kept"));
		assertEquals("3", table.get("new"));
		assertEquals(true, asked.contains("old"));
		assertEquals(false, asked.contains("new"));
	}
}
