package com.hp.jcore.util;

/**
 * Destination of trace output.
 */
public interface Monitor
{
    public void trace( String message );

    public void stackTrace( String message, Throwable t );
}
