/*
 * Registration and removal lock the instance. postEvent copies the listener lists under that lock
 * and calls the listeners outside it.
 */
package com.hp.jcore.eventserver;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the event listeners of the server's clients, by client id, and hands each posted event
 * to all of them.
 */
public class LocalEventServer {
	/**
	 * Maps a Long client id to that client's listener list. A listener added twice stays in the
	 * list twice and gets each event twice.
	 */
	private Map m_listeners = new HashMap();

	public synchronized void addRemoteListener(long clientId,
			RemoteEventListener listener) {
		Long id = Long.valueOf(clientId);
		List list = (List) m_listeners.get(id);
		if (list == null) {
			list = new ArrayList();
			m_listeners.put(id, list);
		}
		list.add(listener);
	}

	public synchronized void removeAllRemoteListenersForClient(long clientId) {
		m_listeners.remove(Long.valueOf(clientId));
	}

	/**
	 * Calling listeners outside the lock keeps a slow remote call from blocking addRemoteListener.
	 * A RemoteException from one listener is logged, and the remaining listeners still get the
	 * event.
	 */
	public void postEvent(SEvent event) {
		List all = new ArrayList();
		synchronized (this) {
			for (Iterator i = m_listeners.values().iterator(); i.hasNext();)
				all.addAll((List) i.next());
		}
		for (Iterator i = all.iterator(); i.hasNext();) {
			try {
				((RemoteEventListener) i.next()).eventOccurred(event);
			} catch (RemoteException re) {
				System.err.println("LocalEventServer: listener failed: " + re);
			}
		}
	}
}
