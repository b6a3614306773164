package com.hp.jcore.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table whose entries are dropped once they are older than the age given to its constructor.
 * Old entries are swept out on each access; every AgeoutListener is asked first and any of them
 * may keep the entry. Entries stand in the order they were put, oldest first, so a sweep stops at
 * the first entry that is young enough.
 */
public class AgingHashtable
{
    public AgingHashtable( long age )
    {
        m_age = age;
    }

    public synchronized void addAgeoutListener( AgeoutListener listener )
    {
        m_listeners.add( listener );
    }

    public synchronized Object put( Object key, Object value )
    {
        ageOut( );
        // removed first so that the entry moves to the young end of the table
        Entry old = ( Entry ) m_table.remove( key );
        m_table.put( key, new Entry( value ) );
        return ( old == null ? null : old.value );
    }

    public synchronized Object get( Object key )
    {
        ageOut( );
        Entry e = ( Entry ) m_table.get( key );
        return ( e == null ? null : e.value );
    }

    public synchronized Object remove( Object key )
    {
        ageOut( );
        Entry e = ( Entry ) m_table.remove( key );
        return ( e == null ? null : e.value );
    }

    public synchronized void clear( )
    {
        m_table.clear( );
    }

    private void ageOut( )
    {
        long now = System.currentTimeMillis( );
        for ( Iterator i = m_table.entrySet( ).iterator( ); i.hasNext( ); )
        {
            Map.Entry me = ( Map.Entry ) i.next( );
            Entry e = ( Entry ) me.getValue( );
            if ( now - e.time < m_age )
                break;

            boolean drop = true;
            for ( Iterator l = m_listeners.iterator( ); l.hasNext( ); )
                drop = ( ( AgeoutListener ) l.next( ) ).ageoutObject( me.getKey( ), e.value ) && drop;

            if ( drop )
                i.remove( );
        }
    }

    private static class Entry
    {
        Entry( Object value )
        {
            this.value = value;
            this.time = System.currentTimeMillis( );
        }

        Object value;
        long time;
    }

    private long m_age;
    private Map m_table = new LinkedHashMap( );
    private List m_listeners = new ArrayList( );
}
