/*
 * With a configuration path that does not exist, ServiceManager uses its defaults. The suggested
 * remote port is 0, and a Login can still be registered. A lookup then fails with error code 1,
 * because the default TCP module runs no discovery server that could answer it.
 */
package com.hp.jcore.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.util.PropertyDB;

import org.junit.Test;

public class ServiceManagerDefaultsTest {
	@Test
	public void withoutAFileTheDefaultTcpClientModuleIsUsed() throws Exception {
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", "no/such/ServiceManager.cfg");
		ServiceManager sm = ServiceManager.getInstance();
		assertEquals(0, ServiceManager.getSuggestedRemotePort());

		ServiceDescriptor sd = new ServiceDescriptor("Default Service", "localhost");
		Login login = new Login(sd, new ServerComponentMgr(new ComponentVersion(new PropertyDB("Components"))), 5000, null);
		// the default TCP module takes the registration, but runs no discovery server
		assertTrue(sm.registerService(login));
		try {
			// The timeout is 1000, and the cache is searched first.
			sm.lookupService(sd, 1000, true);
			fail("service found");
		} catch (ServiceManagerException sme) {
			assertEquals(1, sme.getErrorCode());
		}
	}
}
