package com.hp.jcore.eventserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the events of a LocalEventServer.
 */
public interface RemoteEventListener extends Remote {
	void eventOccurred(SEvent event) throws RemoteException;
}
