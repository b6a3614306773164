package com.hp.jcore.util;

/**
 * Work that can be asked to stop before it has finished.
 */
public interface Abortable extends Runnable
{
    public void abort( );
}
