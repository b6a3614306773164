package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for proxies
 */
public interface RMIProxyIf extends Remote {

	// First method we must call on RMIProxy, return a proxied object
	Object createProxy(byte[] data) throws RemoteException;

	// The next set are proxied calls on the real remote object
	Object invokeMethodOnSwitchBoard(final Object proxy, final String methodName,
			final Object[] args, final Class[] argTypes)
			throws RemoteException;
}
