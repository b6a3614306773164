/*
 * The constructor binds the server socket and starts a daemon accept thread, which spawns a daemon
 * thread per connection to run serve. The services map is shared with the module and maps each
 * ServiceDescriptor to a serialized login stub. It is read under its own lock, so writers must
 * lock the same map. If binding fails, the constructor logs and returns with no thread and a null
 * socket, which shutdown allows for.
 */
package com.hp.jcore.tcpd;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.PropertyDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

/**
 * The TCP discovery server. It listens on the configured Port (default 42600) and answers the
 * requests of TCPDiscoveryModule clients, a thread a connection:
 * <pre>
 * server: a greeting line
 * client: GetServiceLogin\n [service name]\n
 * server: OK\n [length as 4 byte int] [serialized login stub]   or NO\n when not registered
 * client: Quit\n
 * </pre>
 */
public class TCPServer implements Runnable {

	private ServerSocket serverSocket;

	private Map services;

	private TCPDiscoveryModule module;

	/**
	 * Volatile so the accept thread sees a shutdown() made from another thread.
	 */
	private volatile boolean running = true;

	public TCPServer(PropertyDB config, Map services, TCPDiscoveryModule module) {
		this.services = services;
		this.module = module;
		// A missing or non-numeric Port makes parseInt fail, so getInteger returns 42600.
		int port = config.getInteger(null, "Port", 42600);
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException ioe) {
			module.mtrace("Unable to listen on TCP port " + port, ioe);
			return;
		}
		module.mprint("TCP Discovery Server listening on port " + port);
		Thread t = new Thread(this, "TCPServer (" + port + ")");
		t.setDaemon(true);
		t.start();
	}

	public void shutdown() {
		// Cleared before the close, so the accept failure that the close causes ends the loop
		// without being traced.
		running = false;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ioe) {
			module.mtrace("I/O error closing TCP server socket", ioe);
		}
	}

	public void run() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "TCPServer connection " + socket.getInetAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException ioe) {
				if (running)
					module.mtrace("I/O error accepting TCP connection", ioe);
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					socket.getOutputStream()));
			out.writeBytes("JCore TCP Discovery Server\n");
			out.flush();

			String line;
			// Ends on end of stream or on Quit. Any line other than GetServiceLogin is skipped, so
			// each request is that line followed by the name line.
			while ((line = readLine(in)) != null && !line.equals("Quit")) {
				if (!line.equals("GetServiceLogin"))
					continue;

				String serviceName = readLine(in);
				byte[] login = findLogin(serviceName);
				if (login == null) {
					module.mprint("TCPServer: no service registered as " + serviceName);
					out.writeBytes("NO\n");
				} else {
					out.writeBytes("OK\n");
					// writeInt sends the length as 4 bytes, high byte first, so the client knows
					// how many stub bytes follow.
					out.writeInt(login.length);
					out.write(login);
				}
				out.flush();
			}
		} catch (IOException ioe) {
			module.mtrace("I/O error serving TCP client", ioe);
		} finally {
			try {
				socket.close();
			} catch (IOException ioe) {
			}
		}
	}

	private byte[] findLogin(String serviceName) {
		synchronized (services) {
			for (Iterator i = services.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				// Matches on the service name only and ignores the host. If several descriptors
				// share a name, the first in the map's iteration order wins.
				if (((ServiceDescriptor) e.getKey()).getServiceName().equals(serviceName))
					return (byte[]) e.getValue();
			}
		}
		return null;
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		// Carriage returns are dropped, so CRLF lines read the same as LF lines and Quit followed
		// by CRLF yields Quit. At end of stream a partial line is returned, and only an empty one
		// becomes null.
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return (sb.length() == 0 ? null : sb.toString());
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}
