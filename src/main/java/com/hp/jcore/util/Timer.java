package com.hp.jcore.util;

import java.util.EventObject;

/**
 * A one-shot timer. It starts counting when built and calls its listener once, on its own
 * daemon thread, when the time runs out without a reset().
 */
public class Timer implements Runnable
{
    public Timer( int ms, TimerListener listener )
    {
        m_ms = ms;
        m_listener = listener;
        m_start = System.currentTimeMillis( );
        Thread t = new Thread( this, "JCore.Timer" );
        t.setDaemon( true );
        t.start( );
    }

    /**
     * Starts the count again.
     */
    public synchronized void reset( )
    {
        m_start = System.currentTimeMillis( );
        notifyAll( );
    }

    /**
     * Ends the timer without firing.
     */
    public synchronized void stop( )
    {
        m_stopped = true;
        notifyAll( );
    }

    public void run( )
    {
        synchronized ( this )
        {
            long left;
            while ( !m_stopped && ( left = m_start + m_ms - System.currentTimeMillis( ) ) > 0 )
            {
                try
                {
                    wait( left );
                }
                catch ( InterruptedException ie )
                {
                    return;
                }
            }
            if ( m_stopped )
                return;
            m_stopped = true;
        }
        m_listener.timerFired( new EventObject( this ) );
    }

    private int m_ms;
    private long m_start;
    private boolean m_stopped = false;
    private TimerListener m_listener;
}
