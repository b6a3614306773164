/*
 * The constructor starts a daemon thread that waits one period under the object's lock, then calls
 * the listener outside the lock. This repeats until stop() sets the flag and wakes the wait.
 */
package com.hp.jcore.util;

import java.util.EventObject;

/**
 * A repeating timer: calls its listener every period, on its own daemon thread, until stop().
 */
public class MultiTimer implements Runnable
{
    public MultiTimer( long period, TimerListener listener )
    {
        this( period, listener, "JCore.MultiTimer" );
    }

    public MultiTimer( long period, TimerListener listener, String name )
    {
        m_period = period;
        m_listener = listener;
        Thread t = new Thread( this, name );
        t.setDaemon( true );
        t.start( );
    }

    public synchronized void stop( )
    {
        m_stopped = true;
        notifyAll( );
    }

    public synchronized boolean isStopped( )
    {
        return m_stopped;
    }

    public void run( )
    {
        while ( true )
        {
            // The deadline is set after the previous callback returns, so a 300 ms callback with a
            // 1000 ms period fires about every 1300 ms. A period of zero or less skips the wait.
            long next = System.currentTimeMillis( ) + m_period;
            synchronized ( this )
            {
                long left;
                while ( !m_stopped && ( left = next - System.currentTimeMillis( ) ) > 0 )
                {
                    try
                    {
                        wait( left );
                    }
                    catch ( InterruptedException ie )
                    {
                        // An interrupt is treated the same as stop().
                        m_stopped = true;
                    }
                }
                if ( m_stopped )
                    return;
            }
            m_listener.timerFired( new EventObject( this ) );
        }
    }

    private long m_period;
    private boolean m_stopped = false;
    private TimerListener m_listener;
}
