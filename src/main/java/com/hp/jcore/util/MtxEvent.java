package com.hp.jcore.util;

/**
 * A latched signal: signalEvent() sets it and wakes the waiter.
 */
public class MtxEvent
{
    public static final int SIGNALLED = 0;
    public static final int TIMEOUT = 1;
    public static final int INTERRUPTED = 3;

    public synchronized void signalEvent( )
    {
        m_signalled = true;
        notifyAll( );
    }

    public synchronized void reset( )
    {
        m_signalled = false;
    }

    /**
     * Waits for the signal and clears it.
     * @param ms the longest time to wait, 0 to wait without limit
     * @return SIGNALLED, TIMEOUT or INTERRUPTED
     */
    public synchronized int waitForSignal( long ms )
    {
        long end = System.currentTimeMillis( ) + ms;
        try
        {
            while ( !m_signalled )
            {
                long left = end - System.currentTimeMillis( );
                if ( ms == 0 )
                    wait( );
                else if ( left > 0 )
                    wait( left );
                else
                    return TIMEOUT;
            }
        }
        catch ( InterruptedException ie )
        {
            return INTERRUPTED;
        }
        m_signalled = false;
        return SIGNALLED;
    }

    private boolean m_signalled = false;
}
