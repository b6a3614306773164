package com.hp.jcore.framework;

import com.hp.jcore.q.ServiceMonitorFilter;
import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.DefaultMonitor;
import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The ServiceManager functions as a mediator of requests for services and as a publisher of services. As a mediator, it manages multiple
 * modules for discovery of services. Additionally, ServiceManager provides a cache of previously used services (if enabled).
 */
public class ServiceManager
{
    private int m_proxyPort;
    private int m_proxyCount;
    private boolean m_proxyEnabled;

    /**
     * The lazily built singleton. The constructor reads the configuration, may start the proxy
     * switchboards and loads every discovery module, so synchronizing here keeps that work from
     * running twice when threads race on the first call.
     */
    public static synchronized ServiceManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ServiceManager();
        }

        return m_instance;
    }

    /**
    * Register a service change listener to all available modules
    * 
    * @param sd the service we're interested in
    * @param listener the ServiceChangeListener to be notified of changes
    * @param frequency the frequencey (in milliseconds) to check for service changes
    * @return the number of modules that had a successfull registration 
    */
    public int addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener, long frequency)
    {
        // Only modules that report support for service change listeners are counted, so the result
        // is 0 when none of them do.
        int count = 0;

        for (Iterator i = m_modules.iterator(); i.hasNext();)
        {
            try 
            {
                DiscoveryModuleIF dm = (DiscoveryModuleIF) i.next();

                if (dm.supportsServiceChangeListeners() == true)
                {
                    dm.addServiceChangeListener(sd, listener, frequency);
                    count++;
                }
            }
            catch (NoSuchElementException e)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("addServiceChangeListener(): bad iterator.", e);
            }
        }

        return count;
    }

    /**
    * Remove a service change listener for all available modules
    * 
    * @param sd the service we're interested in
    * @param listener the ServiceChangeListener to be notified of changes
    */
    public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener)
    {
        for (Iterator i = m_modules.iterator(); i.hasNext();)
        {
            try 
            {
                DiscoveryModuleIF dm = (DiscoveryModuleIF) i.next();

                // Modules without listener support are skipped here too, matching how listeners
                // were added.
                if (dm.supportsServiceChangeListeners() == true)
                    dm.removeServiceChangeListener(sd, listener);
            }
            catch (NoSuchElementException e)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("removeServiceChangeListener(): bad iterator.", e);
            }
        }
    }

    /**
     * NO LONGER SUPPORTED
     * 
     * Continuously looks for matches of the specified serviceprofile until stopContinuousDiscovery() is called with the same return value
     * from this call. 
     * 
     * @param sd the descriptor used for discovery
     * @param callback the ServiceMonitorFilter that will be notified of discovery/departure events
     * @param frequency the frequencey (in milliseconds) to look for service matches
     * @return the identifier for the monitor
     */
    public int startContinuousDiscovery(ServiceDescriptor sd, ServiceMonitorFilter callback, long frequency)
    {
        return -1;
    }

    /**
     * NO LONGER SUPPORTED
     * 
     * causes the continuous discovery for the specified monitorId to stop immediately
     *
     * @param monitorId the identifier for the monitor to stop
     */
    public void stopContinuousDiscovery(int monitorId)
    {
    }


    /**
     * findServiceMatches - returns a list of matching services for the given ServiceDescriptor.
     * @param sd the descriptor used for discovery
     * @param maxMatches the maximum number of matches
     * @param timeout the time (in milliseonds) to wait for responses
     * @return a Vector of LoginIF objects for matching services
     */
    public Vector findServiceMatches(ServiceDescriptor sd, int maxMatches, long timeout)
    {
        Map services = lookupServices(sd, maxMatches, timeout);
        // The Vector holds the map's values in the map's iteration order, not in the order they
        // were discovered.
        return new Vector(services.values());
    }

    /**
     * lookupServices() returns the matching services for the given ServiceDescriptor.
     *
     * @param sd the ServiceDescriptor for which a service has to be found.
     * @param maxMatches the maximum number of matches
     * @param timeout the time (in milliseonds) to wait for responses
     * @return a Map of LoginIF objects that match.
     */
    public Map lookupServices(ServiceDescriptor sd, int maxMatches, long timeout)
    {
        ServiceCollector sc = new ServiceCollector(maxMatches);

        // Every module is asked in order and all of them report into the one collector. The wait
        // for results starts only after the last module has been called, with the same timeout
        // each module was given.
        for (Iterator i = m_modules.iterator(); i.hasNext();)
        {
            try 
            {
                DiscoveryModuleIF dm = (DiscoveryModuleIF) i.next();
                // m_defTries comes from DEFAULT_NUMTRIES (default 3).
                dm.discoverAllServices(sc, sd, maxMatches, timeout, m_defTries);
            }
            catch (NoSuchElementException e)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("findServiceMatches(): bad iterator.", e);
            }
        }

        sc.waitForServices(timeout);
        return sc.getFoundServices();
    }
    
    /**
     * lookupService() checks the cache (if enabled), performs discovery to locate a service,
     * and returns the specified service. If bLookInCache is specified as false, the cache
     * is not searched but the cache is updated with the newly found service (if <enableCache>
     * is set to true in the configuration file).
     * 
     * @param sd the descriptor used for discovery
     * @param bLookInCache specifies whether or not to look in the cache prior to discovery
     * @return the specified service
     * @throw ServiceManagerException if service is not found or if an error occured
     */
    public LoginIF lookupService(ServiceDescriptor sd, boolean bLookInCache) throws ServiceManagerException
    {
        // Uses DEFAULT_TIMEOUT from the configuration, 10000 ms when not set.
        return lookupService(sd, m_defTimeout, bLookInCache);
    }

    /**
     * lookupService() checks the cache (if enabled), performs discovery to locate a service,
     * and returns the specified service. If bLookInCache is specified as false, the cache
     * is not searched but the cache is updated with the newly found service (if <enableCache>
     * is set to true in the configuration file).
     * 
     * @param sd the descriptor used for discovery
     * @param timeout the amount of time to wait for discovery
     * @param bLookInCache specifies whether or not to look in the cache prior to discovery
     * @return the specified service
     * @throw ServiceManagerException if service is not found or if an error occured
     */
    public LoginIF lookupService(ServiceDescriptor sd, long timeout, boolean bLookInCache) throws ServiceManagerException
    {
        LoginIF login = null;

        // check the cache for a entry if enabled
        if (m_bCacheEnabled) 
        {
            // A cache hit returns without any discovery. Passing false drops the cached entry
            // before discovery, so a stale entry is gone even if the lookup below then fails.
            if (bLookInCache) 
            {
                if ((login = (LoginIF) m_loginCache.get(sd)) != null)
                    return login;
            }
            else
                m_loginCache.remove(sd);
        }

        // search for the requested service
        Vector matches = findServiceMatches(sd, 1, timeout);

        if (matches == null)
        {
            // Error code 102 marks a failed lookup, while code 1 below marks a lookup that ran and
            // found nothing.
            throw new ServiceManagerException("Unable to perform service lookup", 102);
        }

        if (matches.size() > 0)
        {
            login = (LoginIF) matches.elementAt(0);
            if (m_bCacheEnabled)
                m_loginCache.put(sd, login);
            return login;
        }
        else
        {
            throw new ServiceManagerException("Service not found", 1);
        }
    }

    /**
     * flushCache() cleaer the cache of any previously discovered services.
     */
    public void flushCache()
    {
        if (m_loginCache != null)
            m_loginCache.clear();
    }

    /**
     * registers a service with the ServiceManager for use in local applications
     * @param service a LoginIF instance of the service
     * @return true if the service was successfully registered
     */
    public boolean registerService(LoginIF service)
    {
        // Each early return below means no module was contacted at all.
        if (service == null)
        {
            if (m_monitor != null)
                m_monitor.trace("registerService() service is null. Not registering service.");

            return false;
        }

        ServiceDescriptor profile = null;

        // get the service's profile
        try
        {
            profile = service.getServerProperties();
        }
        catch (RemoteException re)
        {
            if (m_monitor != null)
                m_monitor.stackTrace("registerService() Failed to acquire ServiceDescriptor. Not registering service.", re);

            return false;
        }
        
        if (profile == null)
        {
            if (m_monitor != null)
                m_monitor.trace("registerService() Obtained a null ServiceDescriptor from service. Not registering service.");

            return false;
        }

        boolean agregate = false;
        
        if (m_monitor != null)
            m_monitor.trace("registerService() registering: service=" + service + "; descriptor=" + profile);

        for (Iterator i = m_modules.iterator(); i.hasNext();)
        {
            try 
            {
                DiscoveryModuleIF dm = (DiscoveryModuleIF) i.next();
                boolean success = dm.registerService(profile, service);

                if (m_monitor != null)
                    m_monitor.trace("registerService() registration to module " + dm.getName() + "; success=" + success);

                // Results are OR-ed across modules, so one accepting module is enough for a true
                // result.
                agregate = (agregate || success);
            }
            catch (NoSuchElementException e)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("registerService(): bad iterator.", e);

                agregate = false;
            }
        }

        return agregate;
    }

    /**
     * removes a previously registered service with the ServiceManager
     * @param service a LoginIF instance of the service
     * @return true if the service was successfully deregistered
     */
    public boolean removeService(LoginIF service)
    {
        if (service == null)
        {
            if (m_monitor != null)
                m_monitor.trace("removeService() service is null. Not deregistering service.");

            return false;
        }

        ServiceDescriptor profile = null;

        // get the service's profile
        try
        {
            profile = service.getServerProperties();
        }
        catch (RemoteException re)
        {
            if (m_monitor != null)
                m_monitor.stackTrace("removeService() Unable to obtain ServiceDescriptor from service. Not deregistering service.", re);

            return false;
        }
        
        if (profile == null)
        {
            if (m_monitor != null)
                m_monitor.trace("removeService() Obtained a null ServiceDescriptor from service. Not deregistering service.");

            return false;
        }

        boolean agregate = false;
        
        if (m_monitor != null)
            m_monitor.trace("removeService() deretistering: service=" + service + "; descriptor=" + profile);

        for (Iterator i = m_modules.iterator(); i.hasNext();)
        {
            try 
            {
                DiscoveryModuleIF dm = (DiscoveryModuleIF) i.next();
                boolean success = dm.deregisterService(profile, service);

                if (m_monitor != null)
                    m_monitor.trace("removeService() deregistration to module " + dm.getName() + "; success=" + success);

                // Same OR-ed rule as registration: one module succeeding is enough.
                agregate = (agregate || success);
            }
            catch (NoSuchElementException e)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("removeService(): bad iterator.", e);

                agregate = false;
            }
        }

        return agregate;
    }

    /**
     * getSuggestedRemotePort() returns the port that is specifed in the given configuration
     * under the tag <RMI_PORT>, falling back to the port from the ServiceManager configuration
     * file (zero, an anonymous port, if not set there either).
     * 
     * @param cfg the PropertyDB instance to get the port number from 
     * @return the requested port number or 0 (anonymnous port)
     */
    public static int getSuggestedRemotePort(PropertyDB cfg)
    {
        // A RMI_PORT entry in the given configuration takes precedence. Without one, the manager's
        // own setting is used, and 0 means an anonymous port. Calling this builds the singleton if
        // it does not exist yet.
        return (cfg != null ? cfg.getInteger(null, NAM_ROOT_RMI_PORT, getInstance().m_suggestedRemotePort) : getInstance().m_suggestedRemotePort);
    }

    /**
     * getSuggestedRemotePort() returns the port that is specifed in the configuration file
     * under the tag <RMI_PORT>.
     * If port is not obtained from the configuration file, zero is returned (service uses anonymous port).
     * 
     * @return the requested port number or 0 (anonymnous port)
     */
    public static int getSuggestedRemotePort()
    {
        // Builds the singleton on first use, so the configuration file is read even when only the
        // port is wanted.
        return getInstance().m_suggestedRemotePort;
    }

    public boolean isProxyEnabled()
    {
        return m_proxyEnabled;
    }

    protected ServiceManager()
    {
        // The file path can be overridden with this system property. A missing, unparsable or
        // unreadable file leaves an empty PropertyDB, so every setting below falls back to its
        // default (timeout 10000 ms, 3 tries, RMI port 0, not verbose, cache on).
        String cfgFile = System.getProperty("com.hp.jcore.framework.ServiceManager.configFile",
                                            "./config/ServiceManager.cfg");
        File file = new File(cfgFile);

        if (!file.exists())
        {
            m_db = new PropertyDB(KEY_ROOT);
        }
        else
        {
            try
            {
                m_db = new PropertyDB(file);
            }
            catch (DBParseException dbpe)
            {
                m_db = new PropertyDB(KEY_ROOT);
            }
            catch (IOException ioe)
            {
                m_db = new PropertyDB(KEY_ROOT);
            }
        }

        // set global defaults for ServiceManager API
        m_defTimeout = m_db.getLong(null, NAM_ROOT_MAXWAIT, 10000L);
        m_defTries = m_db.getInteger(null, NAM_ROOT_DEFTRIES, 3);
        m_suggestedRemotePort = m_db.getInteger(null, NAM_ROOT_RMI_PORT, 0);
        m_bVerbose = m_db.getBoolean(null, NAM_ROOT_VERBOSE, false);

        if (m_bVerbose)
        {
            // A monitor exists only in verbose mode. Every trace and stackTrace call in this class
            // is guarded by a null check, so failures are silently ignored when not verbose.
            m_monitor = new DefaultMonitor("[ServiceManager] ");

            if (m_monitor != null)
                m_monitor.trace("Starting ServiceManager");
        }

        // setup proxy services.
        m_proxyPort = m_db.getInteger(null, PROXY_PORT, 9999);
        m_proxyCount = m_db.getInteger(null, PROXY_COUNT, 0);

        String value = System.getProperty("config.ProxyEnable", "false");
        boolean proxyProperty = Boolean.valueOf(value).booleanValue();
        // The proxy is enabled only when both the config entry and the config.ProxyEnable system
        // property are true; either one missing disables it. The result is fixed for the life of
        // the instance.
        m_proxyEnabled = (m_db.getBoolean(null, PROXY_ENABLED, false) && proxyProperty);

        if (m_proxyEnabled)
        {
            RMIProxy.startSwitchBoards(m_proxyPort, m_proxyCount);
        }

        // Caching is on unless the configuration turns it off. When it is off, m_loginCache stays
        // null, which is why flushCache() checks for null.
        m_bCacheEnabled = m_db.getBoolean(null, NAM_ROOT_ENABLECACHE, true);

        if (m_bCacheEnabled)
        {
            m_loginCache = new AgingHashtable(m_db.getLong(null, NAM_ROOT_AGEOUTTIME, DEF_AGEOUTTIME));

            if (m_bVerbose)
                m_loginCache.addAgeoutListener(new LoginAgeoutListener());
        }

        // scan for DiscoveryModule configurations
        PropertyDB modsDB = m_db.getSubkeyDB("DiscoveryModules");

        if (modsDB == null)
        {
            if (m_monitor != null)
                m_monitor.trace("Module subkey is null, creating empty subkey.");

            // When there is no DiscoveryModules section, the scan directory becomes ./config. A
            // section without SCAN_DIR scans "." instead.
            modsDB = new PropertyDB("DiscoveryModules");
            modsDB.setString(null, "SCAN_DIR", "./config");
        }
        
        String scanSpec = modsDB.getString(null, "SCAN_FILESPEC", ".dmc");
        String dir = modsDB.getString(null, "SCAN_DIR", ".");

        if (dir != null)
        {
            int errors = modsDB.scanFilespec(dir, scanSpec);
            
            if (m_monitor != null)
                m_monitor.trace("Scanned for modules, " + errors + " errors in scan.");
        }

        // make sure we have something to work with
        Vector keys = modsDB.getSubkeys(null);
        
        // The defaults are added only when neither the configuration nor the scan produced any
        // module entry. Any configured entry, even one that later fails to load, suppresses them.
        if (keys.isEmpty()) {
            if (m_monitor != null)
                m_monitor.trace("No modules config'd. Adding default module.");

            // no modules loaded from config, use the default module set.
            // QDiscoveryModule
            PropertyDB qdm = new PropertyDB("QDiscoveryModule");
            qdm.setString(null, "ClassName", "com.hp.jcore.q.QDiscoveryModule");
            qdm.setString(null, "ModuleName", "QDiscoveryModule");
            qdm.setBoolean(null, "SupportsServiceChangeListeners", false);    // don't support Callbacks.
            modsDB.addSubkey(qdm);

            // TCPDiscoveryModule
            PropertyDB tcpdm = new PropertyDB("TCPDiscovery");
            tcpdm.setString(null, "ClassName", "com.hp.jcore.tcpd.TCPDiscoveryModule");
            tcpdm.setString(null, "ModuleName", "TCPDiscoveryModule");
            tcpdm.setBoolean(null, "SupportsServiceChangeListeners", false);  // don't support ServiceChangeListeners.
            tcpdm.setString("WellKnownServices.ManagementServer", "ServiceName", "HP SAN Manager");
            tcpdm.setString("WellKnownServices.ManagementServer", "Port", "3869");
            tcpdm.setString("WellKnownServices.HostAgent", "ServiceName", "HP SAN Manager HostAgent");
            tcpdm.setString("WellKnownServices.HostAgent", "Port", "3870");
            modsDB.addSubkey(tcpdm);

            // Keys are re-read so the loading loop below sees the two default modules just added.
            keys = modsDB.getSubkeys(null);
        }

        if (m_monitor != null)
            m_monitor.trace("Modules config'd:\n" + modsDB.toString());

        // load DiscoveryModules
        m_modules = new ArrayList(keys.size());
        for (Enumeration e = keys.elements(); e.hasMoreElements();)
        {
            PropertyDB db = modsDB.getSubkeyDB((String) e.nextElement());

            if (m_monitor != null)
                m_monitor.trace("Creating module for config=" + db.getDBName());
            
            String classname = db.getString(null, "ClassName");
            
            // An entry without ClassName is skipped, not treated as an error.
            if (classname == null) 
            {
                if (m_monitor != null)
                    m_monitor.trace("No ClassName specified for module " + db.getDBName() + ". Not loading this DiscoveryModule.");
                
                continue;
            }

            try
            {
                Class c = Class.forName(classname);
                // Each module class needs an accessible no-argument constructor. It is added only
                // after initialize() returns, so a module whose initialize throws is never used.
                DiscoveryModuleIF dm = (DiscoveryModuleIF) c.newInstance();
                dm.initialize(db, m_monitor);
                m_modules.add(dm);
            }
            catch (InstantiationException ie)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("Failed to load discovery module \"" + classname + "\"", ie);
            }
            catch (ClassNotFoundException cnfe)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("Failed to load discovery module \"" + classname + "\"", cnfe);
            }
            catch (IllegalAccessException iae)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("Failed to load discovery module \"" + classname + "\"", iae);
            }
            catch (ThreadDeath td)
            {
                // Always re-throw ThreadDeath
                throw td;
            }
            catch (Throwable t)
            {
                if (m_monitor != null)
                    m_monitor.stackTrace("Failed to load discovery module \"" + classname + "\"", t);
            }
        }

        if (m_monitor != null)
            m_monitor.trace("Successfully loaded discovery modules: " + m_modules.toString());
    }

    public void shutdown() {
        // Modules are shut down but stay in the list, and the singleton is kept, so later lookups
        // still go to the modules that were shut down.
        for (Iterator it = m_modules.iterator(); it.hasNext(); )
            ((DiscoveryModuleIF) it.next()).shutdown();
    } 

    private volatile Monitor m_monitor = null;
    private Collection m_modules = null;

    // private data
    private PropertyDB m_db;
    private boolean m_bVerbose;
    private boolean m_bCacheEnabled;
    private long m_defTimeout;
    /**
     * DEFAULT_NUMTRIES, passed to every module on each discovery.
     */
    private int m_defTries;
    private AgingHashtable m_loginCache;

    // the port that binded services should use and disocvery to look for
    private int m_suggestedRemotePort;

    // constants
    private static final String KEY_ROOT = "ServiceManager";
    private static final String NAM_ROOT_MAXWAIT = "DEFAULT_TIMEOUT";
    private static final String NAM_ROOT_DEFTRIES = "DEFAULT_NUMTRIES";
    private static final String NAM_ROOT_VERBOSE = "VERBOSE";
    private static final String NAM_ROOT_AGEOUTTIME = "AgeoutTime";
    private static final String NAM_ROOT_ENABLECACHE = "ENABLE_CACHE";
    private static final String NAM_ROOT_RMI_PORT = "RMI_PORT";
    private static final String PROXY_ENABLED = "ProxyEnable";
    private static final String PROXY_COUNT = "ProxyCount";
    private static final String PROXY_PORT = "ProxyPort";

    private static ServiceManager m_instance = null;
    /**
     * Cache entry age-out time in milliseconds, used when AgeoutTime is not configured.
     */
    private static final long DEF_AGEOUTTIME = 30000L;

    private class LoginAgeoutListener implements AgeoutListener
    {
        /**
         * Logs the key and returns true for every entry.
         */
        public boolean ageoutObject(Object key, Object obj)
        {
            if (m_monitor != null)
                m_monitor.trace("Aging out reference to: " + key.toString());

            return true;
        }
    }
}
