package com.hp.jcore.tcpd;

import com.hp.jcore.framework.DiscoveryModuleIF;
import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.RMIProxy;
import com.hp.jcore.framework.ServiceChangeListener;
import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A service discovery module that uses a custom TCP protocol to discover
 * services. The TCP discovery module talks to a TCP discovery server and
 * requests the login object of a named service running on the host that the
 * discovery server is running on. You must register here the LoginIF object,
 * a handle to the service.
 * 
 */
public class TCPDiscoveryModule implements DiscoveryModuleIF {

	private volatile Map services;

	private TCPServer tcpServer = null;

	private PropertyDB config = null;

	private volatile boolean enableClient = true;

	private static final String NAME = "TCPDiscoveryModule";

	private static final int fiveMinuteTimeOut = 300000;

	/** The Monitor object we use for all our tracing. */
	private Monitor monitor = null;

	public String getName() {
		if (config != null)
			return config.getString(null, "ModuleName", NAME);
		else
			return NAME;
	}

	/**
	 * Initializes the discovery module with the property DB properties.
	 * 
	 * @param config
	 *            the configuration
	 */
	public void initialize(PropertyDB config, Monitor monitor) {
		setMonitor(monitor);
		boolean server = config.getBoolean(null, "Server", false);
		enableClient = config.getBoolean(null, "Client", true);

		services = Collections.synchronizedMap(new HashMap());
		// If this app is running a TCP service, start the servers!
		if (server) {
			mprint("Starting TCP Discovery Server...");
			tcpServer = new TCPServer(config, services, this);
		}

		this.config = config;
	}

	/**
	 * Must be called when the application is closing, to cleanly shutdown the
	 * TCP server.
	 */
	public void shutdown() {
		if (tcpServer != null)
			tcpServer.shutdown();
	}

	/** Set the monitor to be used for all tracing output. */
	public void setMonitor(Monitor monitor) {
		synchronized (this) {
			this.monitor = monitor;
		}
	}

	/**
	 * discoverAllServices will use the ServiceDescriptor object to connect with
	 * a TCP Server and retrieve the registered LoginIF object of the described
	 * service. The configuration DB will define a list of "well known" ports
	 * that may be used for TCP services. Default is port 42600, but there may
	 * be multiple services running on the same server that are registered with
	 * different TCP ports. The connection attempt runs in its own thread.
	 */
	public void discoverAllServices(final ServiceCollector sc,
			final ServiceDescriptor sd, int numServices, long timeout,
			int numRetries) {

		// Short Curcuit the client code if needed! Define "needed" as
		// when the configuration file has the "client" boolean key = false ...
		if (!enableClient)
			return;

		if (sd == null || sc == null)
			return;

		String host = sd.getServerHost();

		// Short curcuit empty hostnames: if you don't give a host, you won't
		// get anything!
		if (host != null && !host.trim().equals("")) {
			Runnable attemptConnection = new Runnable() {
				public void run() {
					attemptConnection(sd, sc);
				}
			};
			Thread attemptConnectionThread = new Thread(attemptConnection,
					"TCPDiscoveryModule::discoverAllServices (client - " + host
							+ " )");
			attemptConnectionThread.start();

		}

	}

	private void attemptConnection(ServiceDescriptor sd, ServiceCollector sc) {
		String hostname = sd.getServerHost();
		String serviceName = sd.getServiceName();

		if (serviceName == null)
			return;
		if (hostname == null)
			return;

		// Now, try connecting to the well known ports ...
		// ok, connect with the port specified, and ask for the login
		// of the service running on that machine ...

		Vector configSubkeys = config.getSubkeys("WellKnownServices");

		for (int i = 0; i < configSubkeys.size(); i++) {
			String subkeyName = (String) configSubkeys.get(i);

			PropertyDB subkey = config.getSubkeyDB("WellKnownServices"
					+ "." + subkeyName);

			String testServiceName = subkey.getString(null, "ServiceName");

			if (serviceName.equals(testServiceName)) {
				// well-known service entry of the requested service
				int port = subkey.getInteger(null, "Port", 42600);

				if (port <= 0 || port >= 65536)
					throw new IllegalArgumentException(
							"Invalid port in discovery module configuration!");

				LoginIF login = loginTCP(hostname, serviceName, port);

				if (login == null)
					continue;
				sc.add(sd, login);
				return; // found on a well-known port
			}
		}

		LoginIF login = loginTCP(hostname, serviceName, 42600);

		if (login == null)
			return;
		sc.add(sd, login);
	}

	private LoginIF loginTCP(String hostname, String serviceName, int port) {
		Socket socket = null;

		try {
			socket = new Socket(hostname, port);

			// 5 minute timeout on socket
			socket.setSoTimeout(fiveMinuteTimeOut);

			DataInputStream dis = new DataInputStream(socket
					.getInputStream());
			BufferedOutputStream bos = new BufferedOutputStream(socket
					.getOutputStream());

			// skip the server greeting line
			while (dis.readByte() != 0x0A) {
				// Read till the end of line ...
			}

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos));
			pw.print("GetServiceLogin\n");
			pw.print(serviceName + "\n");
			pw.flush();

			// Is there a response for us?
			byte[] input = new byte[3];
			byte[] expected = { 'O', 'K', '\n' };

			dis.readFully(input);

			if (!Arrays.equals(input, expected)) {
				// Server response is wrong!
				pw.print("Quit\n");
				pw.flush();
				socket.close();
				return null;
			}

			// read the length of the serialized object
			int length = dis.readInt();

			if (length < 0)
				throw new IOException("Invalid login object length: " + length);

			byte[] loginBytes = new byte[length];

			dis.readFully(loginBytes);

			pw.print("Quit\n");
			pw.flush();
			pw.close();

			// Try to unmarshal the LoginIF from our byte array ....
			LoginIF login = null;
			if (ServiceManager.getInstance().isProxyEnabled()) {
				login = (LoginIF) RMIProxy.obtainRemoteObject(loginBytes);
			}
			if (login == null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(loginBytes);
				ObjectInputStream ois = new ObjectInputStream(bais) {
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						Class cl = super.resolveClass(desc);
						if (!isRemoteStubClass(cl))
							throw new InvalidClassException(desc.getName(),
									"not a remote stub class");
						return cl;
					}

					protected Class resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						Class cl = super.resolveProxyClass(interfaces);
						if (!Remote.class.isAssignableFrom(cl))
							throw new InvalidClassException(cl.getName(),
									"not a remote stub class");
						return cl;
					}
				};
				login = (LoginIF) ois.readObject();
			}

			return login;

		} catch (SocketTimeoutException ste) {
			System.err.println("Socket Time Out communicating with TCP server at "
							+ hostname);
		} catch (IOException ioe) {
			mtrace("I/O error communicating with TCP server at " + hostname,
					ioe);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			mtrace("Could not instantiate LoginIF object", cnfe);
		} finally {
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException ioe) {
					mtrace("I/O error closing socket to TCP server at "
							+ hostname, ioe);
				}
			}
		}

		return null;
	}

	private static boolean isRemoteStubClass(Class cl) {
		return Remote.class.isAssignableFrom(cl)
				|| RemoteRef.class.isAssignableFrom(cl)
				|| cl == Proxy.class;
	}

	/**
	 * 
	 * When a service is started on the TCPServer, it must register its
	 * callback object for discovery. This method wraps the LoginIF object in a
	 * remote stub, serializes it and adds it to the table for sharing it over
	 * TCP. Access to the shared table is synchronized on it.
	 * 
	 */
	public boolean registerService(ServiceDescriptor sd, Object service) {
		synchronized (services) {
			if (service == null)
				throw new IllegalArgumentException(
						"TCPDiscoveryModule: service may not be null.");
			else if (!(service instanceof LoginIF))
				throw new IllegalArgumentException(
						"TCPDiscoveryModule: service must implement LoginIF.");

			if (services == null)
				throw new IllegalStateException(
						"TCPDiscoveryModule: accessed before initialized.");
			else
				try {
					// first of all, check if this service has already
					// been registered. If so, it gets replaced.
					if (services.containsKey(sd)) {
						mprint("TCPDiscoveryModule::registerService(): "
								+ "Service [" + sd.getServiceName()
								+ "] already exists! Replacing old service.");
					}

					Remote stub = RemoteObject.toStub((LoginIF) service);

					// now serialize the login stub ....
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);

					oos.writeObject(stub);

					byte[] loginBytes = baos.toByteArray();

					// put it in our service hashtable ....
					Object result = services.put(sd, loginBytes);
					if (result == null)
						mprint("TCPDiscoveryModule: Registered service: "
								+ sd.getServiceName());
					else
						mprint("TCPDiscoveryModule: Warning: Overwrote previously registered service:"
								+ sd.getServiceName());

					return true;
				} catch (NoSuchObjectException e) {
					System.err.println("TCPDiscoveryModule::registerService():"
									+ "Failed to convert LoginIF to remote stub! Service=["
									+ service + "]");
					e.printStackTrace();
					mtrace(
							"Failed to convert LoginIF to remote stub for service: "
									+ service, e);
					throw new IllegalArgumentException(
							"Error converting object to remote stub for: "
									+ service);
				} catch (IOException e) {
					System.err
							.println("Failed to convert remote stub to byte[]!");
					e.printStackTrace();
					mtrace(
							"Failed to convert remote stub to byte[] for service: "
									+ service, e);
					return false;
				}
		}
	}

	/**
	 * removes a registered object by its service descriptor. the object is
	 * ignored. Only the service descriptor is used to identify to which record
	 * the operation applies.
	 * 
	 */
	public boolean deregisterService(ServiceDescriptor sd, Object service) {
		synchronized (services) {
			if (sd == null)
				throw new IllegalArgumentException(
						"TCPDiscoveryModule: ServiceDescriptor may not be null.");

			if (services == null)
				throw new IllegalStateException(
						"TCPDiscoveryModule accessed before initialized.");
			else if (services.remove(sd) != null) {
				mprint("TCPDiscoveryModule: unregistered service: "
						+ sd.getServiceName());
				return true;
			}
			mprint("TCPDiscoveryModule::unregisterService(): Tried to deregister a service that did not exist: "
					+ sd.getServiceName());
			return false;
		}
	}

	/**
	 * Callback events are not supported by this module.
	 */
	public boolean supportsServiceChangeListeners() {
		return false;
	}

	public void addServiceChangeListener(ServiceDescriptor sd,
			ServiceChangeListener sl, long recheckPeriod) {
		return;
	}

	public void removeServiceChangeListener(ServiceDescriptor sd,
			ServiceChangeListener sl) {
		return;
	}

	public String toString() {
		return getName();
	}

	// **************************************************************************
	// Trace functions ....
	// **************************************************************************

	synchronized void mprint(String s) {
		if (monitor != null)
			monitor.trace(s);
	}

	synchronized void mtrace(String msg, Throwable t) {
		if (monitor != null)
			monitor.stackTrace(msg, t);
	}
}
