/*
 * Remote methods of one client session; every method declares RemoteException because calls cross
 * RMI. The outdated component check takes either a raw PropertyDB or a ComponentVersion wrapping
 * one, with the group naming the subkey to compare.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A client's session on a server, opened by LoginIF.login(). The client keeps it alive by
 * renewing its lease.
 */
public interface FrameworkIF extends Remote {
	public long getClientID() throws RemoteException;

	public Remote getServerInterface(String name) throws RemoteException;

	public Vector listServerInterfaces() throws RemoteException;

	public boolean renewLease() throws RemoteException;

	public ComponentVersion getClientComponentsVersion() throws RemoteException;

	public Vector getOutdatedComponentList(PropertyDB compDB, String group)
			throws RemoteException;

	public Vector getOutdatedComponentList(ComponentVersion ver, String group)
			throws RemoteException;

	public byte[] getFile(String path, String name) throws RemoteException;

	public AdminIF getAdminInterface() throws RemoteException;

	public void logOff() throws RemoteException;
}
