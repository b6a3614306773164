package com.hp.jcore.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.util.PropertyDB;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class RMIProxyTest {
	private static ServiceDescriptor sd = new ServiceDescriptor("Proxied", "localhost");

	private static ServerComponentMgr mgr;

	private static RMIProxyIf switchBoard;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", "no/such/ServiceManager.cfg");
		mgr = new ServerComponentMgr(new ComponentVersion(new PropertyDB("Components")));
		switchBoard = (RMIProxyIf) RemoteObject.toStub(new RMIProxy(null));
	}

	// a new Login's stub, serialized as TCPDiscoveryModule.registerService shares it
	private static byte[] loginBytes() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(RemoteObject.toStub(new Login(sd, mgr, 5000, null)));
		oos.close();
		return baos.toByteArray();
	}

	private static void assertDirected(Object o) {
		assertTrue(Proxy.isProxyClass(o.getClass()));
		assertTrue(Proxy.getInvocationHandler(o) instanceof RMIProxy.InvocationDirector);
	}

	@Test
	public void loginAndItsSessionAreProxiedThroughTheSwitchBoard() throws Exception {
		LoginIF login = (LoginIF) switchBoard.createProxy(loginBytes());
		assertDirected(login);
		assertEquals(sd, login.getServerProperties());
		FrameworkIF session = login.login();
		assertDirected(session);
		assertEquals(1, session.getClientID());
		session.logOff();
	}

	@Test
	public void countsOverEightNoSwitchBoardAndServerFailuresAreRefused() throws Exception {
		try {
			RMIProxy.startSwitchBoards(9999, 9);
			fail("started 9 switchboards");
		} catch (IllegalArgumentException expected) {
		}
		try {
			RMIProxy.obtainRemoteObject(loginBytes());
			fail("obtained a proxy with no switchboard registered");
		} catch (IllegalStateException expected) {
		}
		FrameworkIF session = ((LoginIF) switchBoard.createProxy(loginBytes())).login();
		session.logOff();
		try {
			session.getClientID();
			fail("a logged off session answered");
		} catch (RemoteException expected) {
		}
	}
}
