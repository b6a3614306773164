/*
 * Drives the framework's session objects through RMI stubs, as a remote client would. setUp builds
 * one shared ServerComponentMgr holding a "client" component list and one exported Admin
 * registered under "ADMIN". Each test logs in through a new Login, then works with the FrameworkIF
 * it gets back. An ended session, whether logged off or expired, shows up as a RemoteException on
 * the next call through its stub. The tests cover interface listing, lease renewal and expiry,
 * outdated component lists, file reads and garbage collection on log off.
 */
package com.hp.jcore.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.RemoteEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientSessionTest {
	private static ServerComponentMgr mgr;

	private static AdminIF admin;

	/**
	 * Exported on construction by UnicastRemoteObject, so the session can hand out its stub, which
	 * the first test compares.
	 */
	static class Admin extends UnicastRemoteObject implements AdminIF {
		Admin() throws RemoteException {
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		admin = new Admin();
		// The path does not exist, so the service manager starts from its defaults instead of
		// reading a file.
		System.setProperty("com.hp.jcore.framework.ServiceManager.configFile", "no/such/ServiceManager.cfg");
		PropertyDB versions = new PropertyDB("Components");
		// Server versions ui.jar 1.10, help.jar 2.0 and core.jar 3.0; the outdated-components test
		// compares a client list against these.
		versions.setString("client", "ui.jar", "1.10");
		versions.setString("client", "help.jar", "2.0");
		versions.setString("client", "core.jar", "3.0");
		mgr = new ServerComponentMgr(new ComponentVersion(versions));
		mgr.addServerInterface("ADMIN", admin);
	}

	/**
	 * Each call builds a new Login with the given lease and calls it through its stub, so the
	 * returned FrameworkIF is a remote reference.
	 */
	private static FrameworkIF login(int lease) throws Exception {
		Login login = new Login(new ServiceDescriptor("Session", "localhost"), mgr, lease, admin);
		return ((LoginIF) RemoteObject.toStub(login)).login();
	}

	@Test
	public void sessionListsInterfacesRenewsAndLogsOff() throws Exception {
		FrameworkIF session = login(5000);
		assertEquals(new Vector(Arrays.asList("ADMIN")), session.listServerInterfaces());
		// The session gives out the stub of the registered object, not the object itself.
		assertEquals(RemoteObject.toStub(admin), session.getServerInterface("ADMIN"));
		assertTrue(session.renewLease());
		session.logOff();
		// logOff unexports the session, so any later call on its stub throws RemoteException.
		try {
			session.renewLease();
			fail("session still exported after logOff");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void leaseLeftAloneExpires() throws Exception {
		// Holds the events the listener receives on the event server's thread; poll waits for them
		// with a timeout.
		final BlockingQueue events = new ArrayBlockingQueue(10);
		LocalEventServer evSvr = (LocalEventServer) mgr.getInterface("EVENT_SERVER");
		FrameworkIF session = login(300);
		long id = session.getClientID();
		RemoteEventListener listener = new RemoteEventListener() {
			public void eventOccurred(SEvent event) {
				events.add(event);
			}
		};
		// Registered under id + 100 so that it outlives the expiring client and receives the event
		// about it; the registration under id is the one expected to be dropped.
		evSvr.addRemoteListener(id + 100, listener);
		evSvr.addRemoteListener(id, listener);

		// With a lease of 300, the event should arrive well inside the 5 second poll.
		SEvent event = (SEvent) events.poll(5, TimeUnit.SECONDS);
		assertEquals("Framework", event.getCategory());
		// Event 16 in category Framework carries the expired ClientInstance as its data.
		assertEquals(16L, event.getEventId());
		ClientInstance client = (ClientInstance) event.getData();
		assertEquals(id, client.getClientID());
		// the dead client's own listener was dropped before the event was posted
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		// The ClientInstance itself is unexported on expiry.
		try {
			client.renewLease();
			fail("renewed after the lease expired");
		} catch (RemoteException expected) {
		}
		try {
			session.renewLease();
			fail("the Login kept the dead client exported");
		} catch (RemoteException expected) {
		}
		// Removes the id + 100 registration so it does not receive events from later tests.
		evSvr.removeAllRemoteListenersForClient(id + 100);
	}

	@Test
	public void outdatedComponentsAreTheNewerAndTheMissingOnes() throws Exception {
		FrameworkIF session = login(5000);
		PropertyDB mine = new PropertyDB("Components");
		// Worked case against the server list: ui.jar 1.9 is older than 1.10, so it is listed even
		// though "1.10" sorts before "1.9" as text; help.jar is missing here, so it is listed;
		// core.jar 3.0 matches and is not.
		mine.setString("client", "ui.jar", "1.9");
		mine.setString("client", "core.jar", "3.0");
		Vector expected = new Vector(Arrays.asList("ui.jar", "help.jar"));
		assertEquals(expected, session.getOutdatedComponentList(mine, "client"));
		// The PropertyDB and ComponentVersion forms of the call give the same answer.
		assertEquals(expected, session.getOutdatedComponentList(new ComponentVersion(mine), "client"));
		// Comparing the server's own list with itself gives an empty vector.
		assertEquals(new Vector(), session.getOutdatedComponentList(session.getClientComponentsVersion(), "client"));
		session.logOff();
	}

	@Test
	public void getFileReadsAFileAndGivesNullForAMissingOne() throws Exception {
		File file = File.createTempFile("session", ".txt");
		Files.writeString(file.toPath(), "contents");
		FrameworkIF session = login(5000);
		assertArrayEquals("contents".getBytes(), session.getFile(file.getParent(), file.getName()));
		assertNull(session.getFile(file.getParent(), "no-such-file"));
		session.logOff();
	}

	@Test
	public void logOffPostsAGcRequestWhenAsked() throws Exception {
		FrameworkIF session = login(5000);
		long before = gcCount();
		// Set only around this logOff and cleared in finally, so logOffs in other tests post no GC
		// request.
		System.setProperty("com.hp.jcore.framework.ClientInstance.gcOnLogOff", "true");
		try {
			session.logOff();
		} finally {
			System.clearProperty("com.hp.jcore.framework.ClientInstance.gcOnLogOff");
		}
		// The collection runs on another thread, so the count is polled up to 50 times 100 ms,
		// about 5 seconds.
		for (int i = 0; i < 50 && gcCount() == before; i++)
			Thread.sleep(100);
		assertTrue(gcCount() > before);
	}

	/**
	 * Sums the collection counts of all the JVM's collectors; a rise means at least one collection
	 * ran. GCRunnerTest uses it too.
	 */
	static long gcCount() {
		long count = 0;
		for (Iterator i = ManagementFactory.getGarbageCollectorMXBeans().iterator(); i.hasNext();)
			count += ((GarbageCollectorMXBean) i.next()).getCollectionCount();
		return count;
	}
}
