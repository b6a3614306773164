package com.hp.jcore.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the logins that the discovery modules find, from their own threads.
 */
public class ServiceCollector
{
    public ServiceCollector(int maxMatches)
    {
        m_maxMatches = maxMatches;
    }

    public synchronized void add(ServiceDescriptor sd, LoginIF login)
    {
        m_found.put(login, login);
        notifyAll();
    }

    /**
     * Returns once maxMatches logins came in or the time ran out.
     */
    public synchronized void waitForServices(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        long left;
        while (m_found.size() < m_maxMatches && (left = end - System.currentTimeMillis()) > 0)
        {
            try
            {
                wait(left);
            }
            catch (InterruptedException ie)
            {
                return;
            }
        }
    }

    /**
     * @return the logins found, each login once
     */
    public synchronized Map getFoundServices()
    {
        return new LinkedHashMap(m_found);
    }

    private int m_maxMatches;
    private Map m_found = new LinkedHashMap();
}
