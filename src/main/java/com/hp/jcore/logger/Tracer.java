package com.hp.jcore.logger;

/**
 * Writes trace lines, with their level, to System.err.
 */
public class Tracer
{
    public void trace( int level, String message )
    {
        System.err.println( "[" + level + "] " + message );
    }
}
