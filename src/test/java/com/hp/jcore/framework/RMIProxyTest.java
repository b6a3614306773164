/*
 * Exercises RMIProxy: servers report their switchboard to a listener, and obtainRemoteObject turns
 * serialized stubs into dynamic proxies directed by RMIProxy.InvocationDirector. setUp exports one
 * switchboard that both tests share. The login test starts the listener, registers that
 * switchboard, and checks that the Login and the session it returns are both proxied. The other
 * test checks refused switchboard counts, a port that is taken, a lookup with no switchboard, and
 * a logged off session.
 */
package com.hp.jcore.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.util.PropertyDB;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the refusals run before a switchboard is registered
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RMIProxyTest {
	/**
	 * Every Login built here describes itself with this descriptor, which the proxied login test
	 * reads back.
	 */
	private static ServiceDescriptor sd = new ServiceDescriptor("Proxied", "localhost");

	private static ServerComponentMgr mgr;

	private static RMIProxyIf switchBoard;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", "no/such/ServiceManager.cfg");
		mgr = new ServerComponentMgr(new ComponentVersion(new PropertyDB("Components")));
		// The RMIProxy is exported on construction, and only its stub is kept to be reported and
		// called.
		switchBoard = (RMIProxyIf) RemoteObject.toStub(new RMIProxy(null));
	}

	// a new Login's stub, serialized as TCPDiscoveryModule.registerService shares it
	private static byte[] loginBytes() throws Exception {
		// Each call builds and exports a new Login with a lease of 5000.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(RemoteObject.toStub(new Login(sd, mgr, 5000, null)));
		oos.close();
		return baos.toByteArray();
	}

	// reports the switchboard to the listener as ReportToSpawner does, and returns the id it answers
	private static String report(int port, String serverId) throws Exception {
		// Protocol as used here: write the server id, then the switchboard stub, then read back a
		// String id.
		Socket s = new Socket("127.0.0.1", port);
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(serverId);
		oos.writeObject(switchBoard);
		oos.flush();
		String answer = (String) new ObjectInputStream(s.getInputStream()).readObject();
		s.close();
		return answer;
	}

	/**
	 * Checks that the object is a dynamic proxy whose calls go through
	 * RMIProxy.InvocationDirector.
	 */
	private static void assertDirected(Object o) {
		assertTrue(Proxy.isProxyClass(o.getClass()));
		assertTrue(Proxy.getInvocationHandler(o) instanceof RMIProxy.InvocationDirector);
	}

	@Test
	public void loginAndItsSessionAreProxiedThroughTheSwitchBoard() throws Exception {
		// Binds port 0 to be given a free port, then closes the socket so the listener can bind
		// that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		RMIProxy.startSwitchBoardListener(port);
		// a switchboard of another server hears this server's id, and is listed once it reports it
		String serverId = report(port, "another server");
		// Reporting again under the id just heard registers the switchboard, and the same id comes
		// back.
		assertEquals(serverId, report(port, serverId));

		// A switchboard is now registered, so obtainRemoteObject returns a proxy instead of
		// throwing.
		LoginIF login = (LoginIF) RMIProxy.obtainRemoteObject(loginBytes());
		assertDirected(login);
		assertEquals(sd, login.getServerProperties());
		FrameworkIF session = login.login();
		assertDirected(session);
		// Client ids count from 1 per Login, and this Login is new.
		assertEquals(1, session.getClientID());
		session.logOff();
	}

	/**
	 * The timeout keeps a wait on switchboards that never report from stalling the run.
	 */
	@Test(timeout = 10000)
	public void countsOverEightATakenPortNoSwitchBoardAndServerFailuresAreRefused() throws Exception {
		try {
			// Asking for more than 8 switchboards is refused with IllegalArgumentException.
			RMIProxy.startSwitchBoards(9999, 9);
			fail("started 9 switchboards");
		} catch (IllegalArgumentException expected) {
		}
		// The port stays open here, so the started switchboard cannot report through it and
		// startSwitchBoards throws IllegalStateException.
		ServerSocket taken = new ServerSocket(0);
		try {
			RMIProxy.startSwitchBoards(taken.getLocalPort(), 1);
			fail("waited for switchboards that could not report");
		} catch (IllegalStateException expected) {
		}
		taken.close();
		try {
			// No switchboard has been reported yet in this run, so obtainRemoteObject throws
			// IllegalStateException.
			RMIProxy.obtainRemoteObject(loginBytes());
			fail("obtained a proxy with no switchboard registered");
		} catch (IllegalStateException expected) {
		}
		// Calling the switchboard directly needs no registration, and it still returns a working
		// login.
		FrameworkIF session = ((LoginIF) switchBoard.createProxy(loginBytes())).login();
		session.logOff();
		try {
			session.getClientID();
			fail("a logged off session answered");
		} catch (RemoteException expected) {
		}
	}
}
