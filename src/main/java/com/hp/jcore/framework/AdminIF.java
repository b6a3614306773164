package com.hp.jcore.framework;

import java.rmi.Remote;

/**
 * The administration interface of a server, handed to its Login.
 */
public interface AdminIF extends Remote
{
}
