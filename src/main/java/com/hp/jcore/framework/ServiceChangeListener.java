package com.hp.jcore.framework;

/**
 * Notified of changes to a service by the discovery modules that support it.
 */
public interface ServiceChangeListener
{
}
