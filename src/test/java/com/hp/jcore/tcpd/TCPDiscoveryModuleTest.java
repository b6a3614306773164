/*
 * Configures a TCPDiscoveryModule in code as a discovery server on 42613 that knows only the
 * well-known service "Test". It is then asked for "Unknown", and after a wait of 1000 the
 * collector must hold no service. The service manager configuration path points at a missing file,
 * and the module is shut down at the end.
 */
package com.hp.jcore.tcpd;

import static org.junit.Assert.assertTrue;

import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.PropertyDB;

import org.junit.Test;

public class TCPDiscoveryModuleTest {
	@Test
	public void anUnknownServiceBringsNoLogin() throws Exception {
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", "no/such/ServiceManager.cfg");
		PropertyDB config = new PropertyDB("TCPDiscovery");
		config.setBoolean(null, "Server", true);
		config.setString(null, "Port", "42613");
		config.setString("WellKnownServices.Test", "ServiceName", "Test");
		config.setString("WellKnownServices.Test", "Port", "42613");
		TCPDiscoveryModule module = new TCPDiscoveryModule();
		module.initialize(config, null);

		ServiceCollector sc = new ServiceCollector(1);
		// Asks for "Unknown" with a limit of 1000 among the arguments; "Test" is the only service
		// the module knows.
		module.discoverAllServices(sc, new ServiceDescriptor("Unknown", "localhost"), 1, 1000, 1);
		sc.waitForServices(1000);
		assertTrue(sc.getFoundServices().isEmpty());
		module.shutdown();
	}
}
