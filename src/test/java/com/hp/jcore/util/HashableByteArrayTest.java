/*
 * HashableByteArray works as a HashMap key by content, so a copy of the bytes finds the same
 * entry. createFromObject and toObject turn an object into bytes and back. Arrays with the same
 * bytes in another order are not equal.
 */
package com.hp.jcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

public class HashableByteArrayTest {
	@Test
	public void keysByContentAndCarriesAnObject() throws Exception {
		HashableByteArray key = HashableByteArray.createFromObject("login");
		HashMap map = new HashMap();
		map.put(key, "found");
		assertEquals("found", map.get(new HashableByteArray(key.getBytes().clone())));
		assertEquals("login", key.toObject());
		// same sum of bytes, other content
		assertFalse(new HashableByteArray(new byte[] { 1, 2 }).equals(new HashableByteArray(new byte[] { 2, 1 })));
	}
}
