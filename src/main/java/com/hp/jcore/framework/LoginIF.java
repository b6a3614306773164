package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The handle of a service: it describes the service and opens client sessions on it.
 */
public interface LoginIF extends Remote
{
    public ServiceDescriptor getServerProperties() throws RemoteException;

    public FrameworkIF login() throws RemoteException;
}
