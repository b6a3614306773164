package com.hp.jcore.q;

/**
 * Callback type of ServiceManager.startContinuousDiscovery, which is no longer supported.
 */
public interface ServiceMonitorFilter
{
}
