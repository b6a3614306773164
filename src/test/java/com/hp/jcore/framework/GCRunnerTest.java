/*
 * Posts an object to a new GCRunner and polls, for up to about five seconds, until
 * ClientSessionTest.gcCount shows a collection has run; then stops the runner.
 */
package com.hp.jcore.framework;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GCRunnerTest {
	@Test
	public void aPostedRequestRunsACollection() throws Exception {
		GCRunner runner = new GCRunner();
		long before = ClientSessionTest.gcCount();
		runner.postGCRequest(new Object());
		for (int i = 0; i < 50 && ClientSessionTest.gcCount() == before; i++)
			Thread.sleep(100);
		assertTrue(ClientSessionTest.gcCount() > before);
		runner.stop();
	}
}
