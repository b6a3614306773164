package com.hp.jcore.util;

/**
 * Asked by an {@link AgingHashtable} before one of its entries is dropped.
 */
public interface AgeoutListener
{
    /**
     * @return true to let the entry go, false to keep it
     */
    public boolean ageoutObject( Object key, Object value );
}
