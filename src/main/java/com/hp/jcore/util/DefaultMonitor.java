package com.hp.jcore.util;

/**
 * A Monitor that prints each line with its prefix on System.err.
 */
public class DefaultMonitor implements Monitor
{
    public DefaultMonitor( String prefix )
    {
        m_prefix = prefix;
    }

    public void trace( String message )
    {
        System.err.println( m_prefix + message );
    }

    public void stackTrace( String message, Throwable t )
    {
        trace( message );
        t.printStackTrace( );
    }

    private String m_prefix;
}
