package com.hp.jcore.util;

import java.util.LinkedList;

/**
 * A first in, first out queue whose reader waits for the next object.
 */
public class ObjectQueue
{
    public synchronized void postObject( Object o )
    {
        m_list.addLast( o );
        notifyAll( );
    }

    /**
     * Blocks until an object has been posted, then removes and returns it.
     */
    public synchronized Object waitForObject( )
    {
        while ( m_list.isEmpty( ) )
        {
            try
            {
                wait( );
            }
            catch ( InterruptedException ie )
            {
            }
        }
        return m_list.removeFirst( );
    }

    private LinkedList m_list = new LinkedList( );
}
