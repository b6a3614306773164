/*
 * Runs ServiceManager against a configuration written to a temporary directory. The system
 * property must point at that file before getInstance is called, and the shared Login is
 * registered, looked up and removed by the tests. A failed lookup is reported as
 * ServiceManagerException with error code 1. The tests cover lookup over TCP, the lookup cache,
 * and the suggested port.
 */
package com.hp.jcore.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceManagerTest {
	private static final ServiceDescriptor SD = new ServiceDescriptor("Test Service", "localhost");

	private static ServiceManager sm;

	private static Login login;

	@BeforeClass
	public static void setUp() throws Exception {
		// the TCP discovery module comes from a .dmc file in SCAN_DIR, not from the configuration;
		// the well-known entry of another service, with a port out of range, is not asked
		File dir = Files.createTempDirectory("sm").toFile();
		// Makes the module a discovery server on 42612 that lists Test Service at that same port;
		// Other Service has port 70000, above the highest TCP port.
		Files.writeString(new File(dir, "tcp.dmc").toPath(),
				"<TCPDiscovery><ClassName>com.hp.jcore.tcpd.TCPDiscoveryModule</ClassName>"
				+ "<Server>true</Server><Port>42612</Port><WellKnownServices>"
				+ "<Other><ServiceName>Other Service</ServiceName><Port>70000</Port></Other><Test>"
				+ "<ServiceName>Test Service</ServiceName><Port>42612</Port></Test></WellKnownServices></TCPDiscovery>");
		File cfg = new File(dir, "ServiceManager.cfg");
		// RMI_PORT 42620 is what getSuggestedRemotePort reports; SCAN_DIR is the same directory,
		// so tcp.dmc is found.
		Files.writeString(cfg.toPath(), "<ServiceManager><DEFAULT_TIMEOUT>3000</DEFAULT_TIMEOUT><RMI_PORT>42620</RMI_PORT>"
				+ "<DiscoveryModules><SCAN_DIR>" + dir + "</SCAN_DIR></DiscoveryModules></ServiceManager>");
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", cfg.getPath());
		sm = ServiceManager.getInstance();
		login = new Login(SD, new ServerComponentMgr(new ComponentVersion(new PropertyDB("Components"))), 5000, null);
	}

	/**
	 * Uses a 1000 lookup timeout; bLookInCache chooses whether the cache is searched.
	 */
	private static void assertNotFound(boolean bLookInCache) {
		try {
			sm.lookupService(SD, 1000, bLookInCache);
			fail("service found");
		} catch (ServiceManagerException sme) {
			assertEquals(1, sme.getErrorCode());
		}
	}

	@Test
	public void registeredLoginIsFoundOverTcpUntilRemoved() throws Exception {
		assertTrue(sm.registerService(login));
		// With false the cache is skipped, so the Login is found through TCP discovery.
		LoginIF found = sm.lookupService(SD, false);
		assertEquals(SD, found.getServerProperties());
		// found is a remote reference to the same Login, so its next client id is one above the id
		// the local call just took.
		assertEquals(login.login().getClientID() + 1, found.login().getClientID());

		assertTrue(sm.removeService(login));
		assertNotFound(false);
	}

	@Test
	public void cacheHitNeedsNoDiscoveryAndLookInCacheFalseDropsTheEntry() throws Exception {
		assertTrue(sm.registerService(login));
		LoginIF found = sm.lookupService(SD, false);
		assertTrue(sm.removeService(login));

		// The cache still holds the stub from the earlier lookup, so the same instance comes back
		// after removal.
		assertSame(found, sm.lookupService(SD, true));
		// A lookup that skips the cache fails and drops the cached entry, so the cached lookup
		// after it fails as well.
		assertNotFound(false);
		assertNotFound(true);
	}

	@Test
	public void configurationSetsThePortAndNullIsNotRegistered() {
		assertEquals(42620, ServiceManager.getSuggestedRemotePort());
		PropertyDB cfg = new PropertyDB("Service");
		// A PropertyDB without RMI_PORT gives the configured 42620; once RMI_PORT is set to 7000,
		// that value is returned.
		assertEquals(42620, ServiceManager.getSuggestedRemotePort(cfg));
		cfg.setString(null, "RMI_PORT", "7000");
		assertEquals(7000, ServiceManager.getSuggestedRemotePort(cfg));

		// A null service is refused with false instead of an exception.
		assertFalse(sm.registerService(null));
	}
}
