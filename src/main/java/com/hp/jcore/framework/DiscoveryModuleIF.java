package com.hp.jcore.framework;

import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

/**
 * A pluggable module that ServiceManager uses to publish and discover services.
 */
public interface DiscoveryModuleIF
{
    public String getName();

    public void initialize(PropertyDB config, Monitor monitor);

    public void shutdown();

    /**
     * Looks for services matching sd and adds each login found to sc.
     */
    public void discoverAllServices(ServiceCollector sc, ServiceDescriptor sd, int numServices, long timeout, int numRetries);

    public boolean registerService(ServiceDescriptor sd, Object service);

    public boolean deregisterService(ServiceDescriptor sd, Object service);

    public boolean supportsServiceChangeListeners();

    public void addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener sl, long recheckPeriod);

    public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener sl);
}
