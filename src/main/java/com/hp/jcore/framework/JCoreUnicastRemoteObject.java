package com.hp.jcore.framework;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A remote object exported on the port given.
 */
public class JCoreUnicastRemoteObject extends UnicastRemoteObject {
	public JCoreUnicastRemoteObject(int port) throws RemoteException {
		super(port);
	}
}
