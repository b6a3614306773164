package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The server's registry of its components: the local event server, the remote interfaces it
 * offers its clients, and the versions of the components that it hands out.
 */
public class ServerComponentMgr {
	private Map m_interfaces = new HashMap();
	private Map m_serverInterfaces = new LinkedHashMap();
	private ComponentVersion m_version;

	public ServerComponentMgr(ComponentVersion version) {
		m_version = version;
		m_interfaces.put("EVENT_SERVER", new LocalEventServer());
	}

	/**
	 * Returns a local component by name, such as "EVENT_SERVER".
	 */
	public synchronized Object getInterface(String name) {
		return m_interfaces.get(name);
	}

	public synchronized void addServerInterface(String name, Remote iface) {
		m_serverInterfaces.put(name, iface);
	}

	public synchronized Remote getServerInterface(String name) {
		return (Remote) m_serverInterfaces.get(name);
	}

	public synchronized Vector listServerInterfaces() {
		return new Vector(m_serverInterfaces.keySet());
	}

	public void log(int level, String message) {
		System.err.println("[ServerComponentMgr " + level + "] " + message);
	}

	public ComponentVersion getClientComponentsVersion() {
		return m_version;
	}

	public Vector getOutdatedComponentList(ComponentVersion ver, String group) {
		return getOutdatedComponentList(ver.getComponentDB(), group);
	}

	/**
	 * Names the server's components in group whose version is newer than the one in compDB, or
	 * that compDB lacks.
	 */
	public Vector getOutdatedComponentList(PropertyDB compDB, String group) {
		Vector outdated = new Vector();
		PropertyDB ours = m_version.getComponentDB();
		for (Iterator i = ours.getValueNames(group).iterator(); i.hasNext();) {
			String name = (String) i.next();
			String theirs = compDB.getString(group, name);
			if (theirs == null
					|| compareVersions(ours.getString(group, name), theirs) > 0)
				outdated.add(name);
		}
		return outdated;
	}

	/**
	 * Compares versions part by part, numbers as numbers: 1.10 is newer than 1.9.
	 */
	static int compareVersions(String a, String b) {
		StringTokenizer ta = new StringTokenizer(a, ".");
		StringTokenizer tb = new StringTokenizer(b, ".");
		while (ta.hasMoreTokens() && tb.hasMoreTokens()) {
			String pa = ta.nextToken();
			String pb = tb.nextToken();
			int c;
			try {
				c = Long.compare(Long.parseLong(pa), Long.parseLong(pb));
			} catch (NumberFormatException nfe) {
				c = pa.compareTo(pb);
			}
			if (c != 0)
				return c;
		}
		return (ta.hasMoreTokens() ? 1 : (tb.hasMoreTokens() ? -1 : 0));
	}
}
