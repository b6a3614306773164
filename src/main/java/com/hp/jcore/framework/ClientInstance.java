package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.Timer;
import com.hp.jcore.util.TimerListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventObject;
import java.util.Vector;

/**
 * Server-side representation of a connected client. It keeps a reference to
 * the local event server and tracks the client's lease through a Timer and
 * TimerListener.
 */
public class ClientInstance extends JCoreUnicastRemoteObject implements
		FrameworkIF {
	private String m_IP;
	private Login m_login;
	private int m_lease;
	private ServerComponentMgr m_mgr;
	private LocalEventServer m_evSvr;
	private long m_id;
	private Timer m_timer;
	private GCRunner m_gcRunner;

	public ClientInstance(Login login, long id, int leaseLength,
			String clientIP, GCRunner gcRunner, ServerComponentMgr mgr)
			throws RemoteException {
		super(ServiceManager.getSuggestedRemotePort());
		mgr
				.log(5,
						"New ClientInstance created: ID=" + id + " IP="
								+ clientIP + " Lease=" + leaseLength);
		m_IP = clientIP;
		m_login = login;
		m_mgr = mgr;
		m_id = id;
		m_lease = leaseLength;
		m_evSvr = (LocalEventServer) m_mgr.getInterface("EVENT_SERVER");
		m_timer = new Timer(m_lease, new ClientTimerListener(this));
		m_gcRunner = gcRunner;
	}

	/**
	 * Returns the client ID for this object
	 * 
	 * @return ID for this client
	 */
	public long getClientID() throws RemoteException {
		return m_id;
	}

	/**
	 * Returns client IP
	 * 
	 * @return IP address of client
	 */
	public String getClientIP() {
		return m_IP;
	}

	/**
	 * Returns the server-side remote interface by the specified name
	 * 
	 * @param name
	 *            Name of server interface
	 * @return Reference to Remote interface
	 */
	public Remote getServerInterface(String name)
			throws RemoteException {
		return m_mgr.getServerInterface(name);
	}

	/**
	 * Gets Vector of names of all the server interfaces (JCore server
	 * components) that are being hosted by this server.
	 * 
	 * @return List of names of all server-side interfaces
	 */
	public Vector listServerInterfaces() throws RemoteException {
		return m_mgr.listServerInterfaces();
	}

	/**
	 * Used by the client to periodically renew its lease.
	 * 
	 * @return true if the lease was renewed
	 * @throws RemoteException
	 *             if the lease had already expired
	 */

	public synchronized boolean renewLease() throws RemoteException {
		if (m_timer == null) {
			throw new RemoteException("Client " + m_id + " has logged off.");
		}
		if (m_timerFired) {
			m_mgr
					.log(5, "Client "
							+ m_id
							+ " renewed lease after timeout expired. Killing connection.");
			throw new RemoteException("Client " + m_id
					+ " renewed lease after timeout expired.");
		}
		m_timer.reset();
		return true;
	}

	/**
	 * Returns the current version info for all the components on the server
	 * 
	 * @return ComponentVersion object that keeps the version info of all the
	 *         server components
	 */
	public ComponentVersion getClientComponentsVersion() {
		return m_mgr.getClientComponentsVersion();
	}

	/**
	 * <p>
	 * <b>This method compares the given component versions with the version
	 * info on the server-side component versions and returns list of component
	 * names which are newer than the versions given.</b>
	 * </p>
	 * 
	 * @param compDB
	 *            List of all component names and versions
	 * @param group
	 *            Component group
	 * @return List of outdated components
	 */
	public Vector getOutdatedComponentList(PropertyDB compDB, String group) {
		return m_mgr.getOutdatedComponentList(compDB, group);
	}

	/**
	 * <p>
	 * <b>This method compares the given component versions with the version
	 * info on the server-side component versions and returns list of component
	 * names which are newer than the versions given.</b>
	 * </p>
	 * 
	 * @param ver
	 *            ComponentVersion object that holds the version info
	 * @param group
	 *            Component group
	 * @return List of outdated components
	 */
	public Vector getOutdatedComponentList(ComponentVersion ver, String group) {
		return m_mgr.getOutdatedComponentList(ver, group);
	}

	/**
	 * Retrieves a file from the disk identified by path and name, and loads it
	 * into memory.
	 * 
	 * @param path
	 *            Path to the file to load
	 * @param name
	 *            Filename to load
	 * @return Loaded file as a byte[] array, or null on error
	 */
	public byte[] getFile(String path, String name) {
		File file = new File(path, name);
		byte[] bytes = null;
		try {
			// Files too large for a byte array are rejected
			if (file.length() >= Integer.MAX_VALUE)
				return null;
			bytes = new byte[(int) file.length()];
			// Read the whole file into memory
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			try {
				dis.readFully(bytes);
			} finally {
				dis.close();
			}
			return bytes;
		}
		// In case of any error return null
		catch (IOException e) {
		} catch (SecurityException e) {
		}
		return null;
	}

	public AdminIF getAdminInterface() throws RemoteException {
		return m_login.getAdminInterface();
	}

	public synchronized void logOff() throws RemoteException {
		m_mgr.log(3,
				"Client logging off. Client: " + m_id + " at " + m_IP);
		if (m_timer != null) {
			m_timer.reset();
			m_timer.stop();
		}
		m_timer = null;
		m_login.logOff(this);
		m_login = null;

		if (Boolean.getBoolean("com.hp.jcore.framework.ClientInstance.gcOnLogOff")) {
			m_gcRunner.postGCRequest(this);
		}
	}

	class ClientTimerListener implements TimerListener {

		private ClientInstance m_client;

		public ClientTimerListener(ClientInstance client) {
			m_client = client;
		}

		public void timerFired(EventObject evt) {
			m_timerFired = true;
			m_evSvr.removeAllRemoteListenersForClient(m_id);
			m_evSvr.postEvent(new SEvent("Framework",
					16L, m_client));
			m_mgr
					.log(5,
							"Client "
									+ m_id
									+ " not responding. Removed all RemoteEventListeners"
									+ " for client. Posted CLIENTDEAD event.");
			m_login.clientDied(m_client);

			// Drop the reference to the dead client
			m_client = null;
		}
	}
	
	private volatile boolean m_timerFired = false;
}
