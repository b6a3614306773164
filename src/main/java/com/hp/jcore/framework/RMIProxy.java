package com.hp.jcore.framework;

import com.hp.jcore.util.AgingHashtable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

/**
 * Switchboard hosting proxied remote objects; run with RMIProxy as the main
 * class to start a switchboard process.
 */

public class RMIProxy extends UnicastRemoteObject implements RMIProxyIf {

	// The hidden remote object that is the real reason of being
	private Remote realUnitcastObject = null;

	// We don't know how long the caller is going to keep his reference around
	// for, keep it around for 10 minutes as we can't tell if it hasn't been
	// finalized in the other JVM.
	static AgingHashtable keepArounds = new AgingHashtable(10 * 60 * 1000);

	// Store the mapping between the objects that we have seen
	private static WeakHashMap realToProxy = new WeakHashMap();

	// switchboards that have reported to our listener
	private static ArrayList switchBoards = new ArrayList();

	// we will only start the switch board listener once.
	private static boolean switchBoardsStarted = false;

	// enables debug output
	private static boolean debug = false;

	private static String ourServerId;

	private static void say(String s) {
		if (debug) {
			System.err.println(s);
		}
	}

	// Use a VMID to obtain a unique ID for our switch board

	public static void startSwitchBoardListener(final int listenPort) {
		ourServerId = new VMID().toString();
		System.err.println("Our Switchboard uid is " + ourServerId);
		// without the listener no switchboard can report, so its port must be had
		final ServerSocket ss;
		try {
			ss = new ServerSocket(listenPort);
		} catch (IOException e) {
			throw new IllegalStateException(
					"Cannot listen for switchboards on port " + listenPort, e);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Socket s = null;
					try {
						s = ss.accept();
						// We are expecting a server id followed by an
						// RMIProxyIf stub, and read nothing else
						ObjectInputStream ois = new ObjectInputStream(
								new BufferedInputStream(s.getInputStream()));
						ois.setObjectInputFilter(new ObjectInputFilter() {
							public Status checkInput(FilterInfo info) {
								Class c = info.serialClass();
								if (c == null || c == String.class || c == Proxy.class
										|| Remote.class.isAssignableFrom(c)) {
									return Status.UNDECIDED;
								}
								return Status.REJECTED;
							}
						});
						String remoteServerId = (String) ois.readObject();
						RMIProxyIf r = (RMIProxyIf) ois.readObject();
						// protect our shared list
						synchronized (switchBoards) {
							if (!switchBoards.contains(r)
									&& remoteServerId.equals(ourServerId)) {
								// only accept switchboards started for this
								// server
								System.err.println("Adding " + r
										+ " to our switchboard list");
								switchBoards.add(r);
							}
						}

						// send them our serverId
						ObjectOutputStream oos = new ObjectOutputStream(
								new BufferedOutputStream(s.getOutputStream()));
						oos.writeObject(ourServerId);
						oos.flush();
						oos.close();
						s.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							if (s != null) {
								s.close();
							}
						} catch (IOException e) {
						}
					}
				}

			}
		});
		// don't hold up the exiting of the app if that is what was intended
		t.setDaemon(true);
		t.start();

	}

	/**
	 * Starts switchboards that report back to the local host
	 */
	public static synchronized void startSwitchBoards(int listenPort, int count) {
		startSwitchBoards("127.0.0.1", listenPort, count);
	}

	public static synchronized void startSwitchBoards(String hostName,
			int listenPort, int count) {
		if (count > 8) {
			throw new IllegalArgumentException(
					"We don't support switchboard counts over 8");
		}
		// Start our listening objects only once
		if (!switchBoardsStarted) {
			startSwitchBoardListener(listenPort);
			switchBoardsStarted = true;
		}
		for (int x = 0; x < count; x++) {
			createSwitchBoard(hostName, listenPort, "", ourServerId);
		}
		// Now wait for a switch board to claim it is ready
		while (switchBoards.size() == 0) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void createSwitchBoard(String hostName, int listenPort,
			String options, String uid) {
		System.err.println("Trying to start:");
		// Launch a separate JVM running RMIProxy as its main class
		String javaExe = "..\\jre\\bin\\java";
		String classPath = "-cp .\\lib\\jcore.jar";
		String cmd = javaExe + " " + options + " " + classPath
				+ " com.hp.jcore.framework.RMIProxy " + hostName + " "
				+ listenPort + " " + uid;
		System.err.println(cmd);
		try {
			// nothing reads the switchboard's output, so it must not fill a pipe
			new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Object obtainRemoteObject(byte[] data) {
		Object rtn = null;
		try {
			RMIProxyIf r = null;
			// protect our shared list
			synchronized (switchBoards) {
				CRC32 c = new CRC32();
				c.update(data);
				long hashCode = c.getValue();
				// make sure we don't have / 0 problems
				if (switchBoards.size() == 0) {
					throw new IllegalStateException(
							"There must be registered SwitchBoards before this is called, try static startSwitchBoards(int, int)");
				}
				hashCode = hashCode % switchBoards.size();
				r = (RMIProxyIf) switchBoards.get((int) hashCode);
			}
			rtn = r.createProxy(data);
		} catch (RemoteException e) {
			return null;
		}
		return rtn;
	}

	public RMIProxy(Remote r) throws RemoteException {
		super();
		realUnitcastObject = r;
	}

	/**
	 * Deserializes a Remote object and returns a proxy for it.
	 * 
	 * @param data
	 *            a representation of the object
	 * @return Object the requested remote proxy
	 */
	public Object createProxy(byte[] data) throws RemoteException {
		Object rtn = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			Remote r = (Remote) ois.readObject();
			rtn = createProxy(r);
		} catch (IOException e) {
			throw new RemoteException("Root Cause",e);
		} catch (ClassNotFoundException e) {
			throw new RemoteException("Root Cause",e);
		}

		return rtn;
	}

	// Call rate statistics
	static int methodCallCount = 0;
	static long firstMethodCall = 0;

	/**
	 * Route the proxied method call onto the real remote object
	 */
	public Object invokeMethodOnSwitchBoard(Object proxy, String methodName,
			Object[] args, Class[] argTypes) throws RemoteException {

		if (methodCallCount == 0) {
			firstMethodCall = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			long delta = (now - firstMethodCall);
			if (delta != 0 && (methodCallCount % 100) == 0) {
				delta = delta / 1000;
				if (delta == 0) {
					delta = 1;
				}
				say("Calling " + methodName + " CPS " + methodCallCount / delta);
			}
		}
		methodCallCount++;
		Object rtn = null;
		try {
			Method rm = realUnitcastObject.getClass().getMethod(methodName,
					argTypes);
			rtn = rm.invoke(realUnitcastObject, args);
			// a returned remote object is handed back as a proxy as well
			if (rtn instanceof Remote) {
				rtn = createProxy((Remote) rtn);
			}
		} catch (NoSuchMethodException e) {
			throw new RemoteException("Root cause", e);
		} catch (IllegalAccessException e) {
			throw new RemoteException("Root cause", e);
		} catch (InvocationTargetException e) {
			throw new RemoteException("Root cause", e
					.getCause());
		} finally {
			keepArounds.remove(proxy);
		}
		return rtn;
	}

	/**
	 * This is an InvocationHandler, when being applied in createProxy this
	 * handles the mapping between the interface/dynamic implementation on the
	 * client and the underlying remote object in the switch board JVM.
	 */
	public static class InvocationDirector implements InvocationHandler,
			Serializable {

		private RMIProxyIf remoteProxy;

		private static VMID vmid = new VMID();
		private static int gid = 0;

		private int id = gid++;

		private String name = null;

		public InvocationDirector(RMIProxy remoteProxy)
				throws NoSuchObjectException {
			this.remoteProxy = (RMIProxyIf) RMIProxy.toStub(remoteProxy);
			name = "Proxy: on " + vmid.toString() + " number " + id;
		}

		

		static PrintWriter w = null;

		// Logs a method call and its arguments to methodCalls.txt
		public static void writeCall(Method m, Object[] args) {
			if (w == null) {
				try {
					w = new PrintWriter(new FileWriter("methodCalls.txt"));
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			StringBuffer sargs = new StringBuffer(100);
			if(args == null) {
				sargs.append("void");
			} else {
				for (int i = 0; i < args.length; i++) {
					// add in our comma separators
					if(i > 0) {
						sargs.append(", ");
					}
					if(args[i] != null && args[i] instanceof byte[]) {
						byte b []= (byte[])args[i];
						StringBuffer array = new StringBuffer();
						for (int j = 0; j < b.length; j++) {
							String s = Integer.toHexString((b[j] & 0xFF));
							if(j>0) {
								array.append(":");
							}
							if(s.length() < 2) {
								s = "0" + s;
							}
								
							array.append(s);
						}
						sargs.append(array);
					} else if(args[i] != null) {
						sargs.append(args[i].toString());
					} else {
						sargs.append("null");						
					}
				}
			}
			if(m.getName().equals("open") ||
			   m.getName().equals("read")) {
				sargs.append("[\n");
				Throwable t = new Throwable("Stack Trace");
				t = t.fillInStackTrace();
				StackTraceElement stes[] = t.getStackTrace();
				for (int j = 0; j < stes.length; j++) {
					StackTraceElement ste = stes[j];
					sargs.append("\t " + ste.getClassName() + ":" + ste.getMethodName() + "(" + ste.getLineNumber() + ")\n");
				}
				
			}
			w.println("@" + m.getName() + " " + sargs);
			w.flush();
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			String methodName = method.getName();
			// Allow reasonable default behaviour for toString
			if (methodName.equals("toString")) {
				return name;
			}
			// Allow reasonable default behaviour for hashCode
			if (methodName.equals("hashCode")) {
				return new Integer(name.hashCode());
			}
			// Allow reasonable default behaviour for equals
			if (methodName.equals("equals")) {
				return new Boolean(args[0] != null && name.equals(args[0].toString()));
			}
			Class[] argTypes = method.getParameterTypes();
			return remoteProxy.invokeMethodOnSwitchBoard(proxy, method
					.getName(), args, argTypes);
		}
	}

	// Ensures that a real Remote objects will get the same Proxy for the same
	// client
	// at least for as long as there is a client
	static synchronized Object getFromCache(Remote real) {
		return realToProxy.get(real);
	}

	static synchronized void putInCache(Remote real, Object p) {
		realToProxy.put(real, p);
	}

	/**
	 * Returns the cached proxy for a remote object, creating and keeping alive
	 * a new one if needed.
	 * 
	 * @param real
	 * @return the proxy, or null on error
	 */
	private static synchronized Object createProxy(Remote real) {
		try {
			Object p = getFromCache(real);
			if (p != null) {
				return p;
			}

			RMIProxy rp = new RMIProxy(real);
			InvocationDirector id = new InvocationDirector(rp);

			Class[] interfaces = real.getClass().getInterfaces();
			say("Creating a proxy");
			p = Proxy.newProxyInstance(real.getClass().getClassLoader(),
					interfaces, id);
			// keep hold of the remote proxy object
			keepArounds.put(p, rp);
			putInCache(real, p);
			return p;
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * Replaces every occurrence of a character with a string.
	 * 
	 * @param string
	 * @param oldPattern
	 * @param newPattern
	 * @return
	 */
	private static StringBuffer replace(String string, char oldPattern,
			String newPattern) {
		int start = 0;
		int end = 0;
		StringBuffer result = new StringBuffer(string.length());

		while ((end = string.indexOf(oldPattern, start)) >= 0) {
			result.append(string.substring(start, end));
			result.append(newPattern);
			start = (end + Character.toString(oldPattern).length());
		}
		result.append(string.substring(start));
		return result;
	}

	private static String fixURLSpaces(String path) {
		StringBuffer result = replace(path, '+', "%20");
		result = replace(result.toString(), ' ', "%20");
		return result.toString();
	}

	private static URL getURL(File file) throws IOException,
			UnsupportedEncodingException {
		URL url = null;
		String path = URLEncoder.encode(file.getCanonicalPath(),
				"UTF-8");

		if (file.isDirectory()) {
			path += "/";
		}

		if (path.indexOf('+') != -1)
			url = new URL("file:/" + fixURLSpaces(path));
		else
			url = new URL("file:/" + path);
		return url;
	}

	public static void main(String args[]) throws IOException {
		if (args.length != 3) {
			System.err.println("Please tell me what host and port to connect to");
			System.err.println("RMIProxy localhost 9999 vmid");
			System.exit(1);
		}
		// Load all jars from the lib directory through our own ClassLoader
		File f = new File("lib");
		File files[] = f.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.indexOf(".jar") != -1);
			}
		});
		URL urls[] = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			try {
				urls[i] = getURL(files[i]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		URLClassLoader uc = new URLClassLoader(urls, Thread.currentThread()
				.getContextClassLoader());
		Thread.currentThread().setContextClassLoader(uc);

		int port = 0;
		try {
			port = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			System.err.println("Invalid port number " + args[1]);
			e.printStackTrace();
			System.exit(1);
		}
		String hostName = args[0];

		String serverid = args[2];
		ReportToSpawner cl = new ReportToSpawner(hostName, port, new RMIProxy(
				null), serverid);
		
		Thread t = new Thread(cl, "ReportToSpawner");
		t.start();
		say("Ready");
	}

	/**
	 * This contacts the server and registers that it is ready for work
	 */
	public static class ReportToSpawner implements Runnable {

		private int port;

		private RMIProxyIf outer;

		private String hostName = null;

		// interval between reports to the server
		private static final int mgmtServerTimeout = 30000;

		private String serverId;

		public ReportToSpawner(String hostName, int port, RMIProxyIf outer, String serverId) {
			super();
			this.port = port;
			this.outer = outer;
			this.hostName = hostName;
			this.serverId = serverId;
		}

		public void run() {
			int failCount = 0;
			while (true) {
				Socket s = null;
				try {
					s = new Socket(hostName, port);

					ObjectOutputStream oos = new ObjectOutputStream(
							new BufferedOutputStream(s.getOutputStream()));
					oos.writeObject(serverId);
					oos.writeObject(RMIProxy.toStub(outer));
					oos.flush();

					// read back our UID so that we know that the server has
					// acked us.
					ObjectInputStream objectInputStream = new ObjectInputStream(
							new BufferedInputStream(s.getInputStream()));
					String tserverId = (String)objectInputStream.readObject();
					if(!tserverId.equals(serverId)) {
						System.err.println("Heck -- This is a new server -- time for us to get out of here");
						System.exit(1);
					}
					objectInputStream.close();
					
					Thread.sleep(mgmtServerTimeout);
					// reset our failure count
					failCount = 0;
				} catch (IOException e) {
					failCount++;
					if (failCount == 3) {
						System.err.println("Failed to connect to the server "
								+ failCount + " times");
						e.printStackTrace();
						// we have given up
						System.exit(1);
					} else {
						try {
							Thread.sleep(mgmtServerTimeout);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (s != null) {
							s.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
