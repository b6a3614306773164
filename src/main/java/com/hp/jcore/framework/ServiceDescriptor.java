/*
 * A serializable value compared by both of its strings, with nulls allowed, so it can serve as a
 * map key, as in the TCP discovery service table.
 */
package com.hp.jcore.framework;

import java.io.Serializable;

/**
 * Names a service and the host it runs on.
 */
public class ServiceDescriptor implements Serializable
{
    public ServiceDescriptor(String serviceName, String serverHost)
    {
        m_serviceName = serviceName;
        m_serverHost = serverHost;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public String getServerHost()
    {
        return m_serverHost;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ServiceDescriptor))
            return false;

        ServiceDescriptor sd = (ServiceDescriptor) o;
        return same(m_serviceName, sd.m_serviceName) && same(m_serverHost, sd.m_serverHost);
    }

    private static boolean same(String a, String b)
    {
        return (a == null ? b == null : a.equals(b));
    }

    public int hashCode()
    {
        // Matches equals: descriptors with equal fields give the same hash, and a null field
        // counts as 0.
        return (m_serviceName == null ? 0 : m_serviceName.hashCode()) * 31
            + (m_serverHost == null ? 0 : m_serverHost.hashCode());
    }

    public String toString()
    {
        // For example, Example Service@localhost; a null field prints as null.
        return m_serviceName + "@" + m_serverHost;
    }

    private String m_serviceName;
    private String m_serverHost;
}
