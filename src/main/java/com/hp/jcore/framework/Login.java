/*
 * Each login() creates a ClientInstance with the next numeric id, the configured lease length, the
 * caller's host, and the shared GCRunner and ServerComponentMgr. The Login keeps it in m_clients
 * until logOff or clientDied routes it to drop, which forgets it and force-unexports it.
 */
package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

/**
 * The handle of a server: it opens a ClientInstance, with its lease, for each client that logs
 * in, and drops it when the client logs off or its lease runs out.
 */
public class Login extends JCoreUnicastRemoteObject implements LoginIF {
	private ServiceDescriptor m_sd;
	private ServerComponentMgr m_mgr;
	private int m_lease;
	private AdminIF m_admin;
	private GCRunner m_gcRunner = new GCRunner();
	/**
	 * Client ids start at 1 and rise by one per login, so the first three sessions get 1, 2 and 3.
	 */
	private long m_nextId = 1;
	private Set m_clients = new HashSet();

	public Login(ServiceDescriptor sd, ServerComponentMgr mgr, int leaseLength,
			AdminIF admin) throws RemoteException {
		super(ServiceManager.getSuggestedRemotePort());
		m_sd = sd;
		m_mgr = mgr;
		m_lease = leaseLength;
		m_admin = admin;
	}

	public ServiceDescriptor getServerProperties() {
		return m_sd;
	}

	public synchronized FrameworkIF login() throws RemoteException {
		String host;
		try {
			// getClientHost throws ServerNotActiveException when login() is called directly rather
			// than through RMI. In that case the local host address is used, then the loopback
			// address if the local host cannot be resolved.
			host = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			try {
				host = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException uhe) {
				host = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		ClientInstance client = new ClientInstance(this, m_nextId++, m_lease,
				host, m_gcRunner, m_mgr);
		m_clients.add(client);
		return client;
	}

	public AdminIF getAdminInterface() {
		return m_admin;
	}

	public void logOff(ClientInstance client) {
		drop(client);
	}

	public void clientDied(ClientInstance client) {
		drop(client);
	}

	private synchronized void drop(ClientInstance client) {
		m_clients.remove(client);
		try {
			// A forced unexport drops the session even with calls in progress.
			// NoSuchObjectException is ignored, so dropping the same client twice has no further
			// effect.
			UnicastRemoteObject.unexportObject(client, true);
		} catch (NoSuchObjectException e) {
		}
	}
}
