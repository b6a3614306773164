package com.hp.jcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A named store of configuration values and subkeys, each subkey itself a PropertyDB, kept in the
 * order read or added. A key is a dotted path of subkeys below this DB, null for the DB itself.
 *
 * <p>In a file the root element names the DB, an element holding only text is a value and an
 * element holding elements is a subkey:</p>
 * <pre>
 * &lt;ServiceManager&gt;
 *     &lt;DEFAULT_TIMEOUT&gt;5000&lt;/DEFAULT_TIMEOUT&gt;
 *     &lt;DiscoveryModules&gt;
 *         &lt;TCPDiscovery&gt;&lt;ClassName&gt;com.hp.jcore.tcpd.TCPDiscoveryModule&lt;/ClassName&gt;&lt;/TCPDiscovery&gt;
 *     &lt;/DiscoveryModules&gt;
 * &lt;/ServiceManager&gt;
 * </pre>
 */
public class PropertyDB implements Serializable
{
    public PropertyDB( String name )
    {
        m_name = name;
    }

    public PropertyDB( File file ) throws DBParseException, IOException
    {
        InputStream in = new FileInputStream( file );
        try
        {
            Element root = DocumentBuilderFactory.newInstance( ).newDocumentBuilder( ).parse( in ).getDocumentElement( );
            m_name = root.getTagName( );
            read( root );
        }
        catch ( SAXException se )
        {
            throw new DBParseException( "Unable to parse " + file + ": " + se.getMessage( ), se );
        }
        catch ( ParserConfigurationException pce )
        {
            throw new DBParseException( "Unable to parse " + file + ": " + pce.getMessage( ), pce );
        }
        finally
        {
            in.close( );
        }
    }

    private void read( Element e )
    {
        NodeList children = e.getChildNodes( );
        for ( int i = 0; i < children.getLength( ); i++ )
        {
            if ( children.item( i ).getNodeType( ) != Node.ELEMENT_NODE )
                continue;

            Element child = ( Element ) children.item( i );
            NodeList grandChildren = child.getChildNodes( );
            boolean hasElements = false;
            for ( int j = 0; j < grandChildren.getLength( ); j++ )
                hasElements |= ( grandChildren.item( j ).getNodeType( ) == Node.ELEMENT_NODE );

            if ( hasElements )
            {
                PropertyDB sub = new PropertyDB( child.getTagName( ) );
                sub.read( child );
                addSubkey( sub );
            }
            else
                m_values.put( child.getTagName( ), child.getTextContent( ).trim( ) );
        }
    }

    public String getDBName( )
    {
        return m_name;
    }

    /**
     * @return the DB at the dotted path below this one, or null when absent
     */
    public synchronized PropertyDB getSubkeyDB( String path )
    {
        return find( path, false );
    }

    private PropertyDB find( String path, boolean create )
    {
        PropertyDB db = this;
        if ( path == null )
            return db;

        for ( StringTokenizer st = new StringTokenizer( path, "." ); st.hasMoreTokens( ); )
        {
            String name = st.nextToken( );
            PropertyDB sub = ( PropertyDB ) db.m_subkeys.get( name );
            if ( sub == null )
            {
                if ( !create )
                    return null;
                sub = new PropertyDB( name );
                db.m_subkeys.put( name, sub );
            }
            db = sub;
        }
        return db;
    }

    /**
     * @return the names of the direct subkeys of key, empty when the key is absent
     */
    public synchronized Vector getSubkeys( String key )
    {
        PropertyDB db = find( key, false );
        return ( db == null ? new Vector( ) : new Vector( db.m_subkeys.keySet( ) ) );
    }

    /**
     * @return the names of the values of key, empty when the key is absent
     */
    public synchronized Vector getValueNames( String key )
    {
        PropertyDB db = find( key, false );
        return ( db == null ? new Vector( ) : new Vector( db.m_values.keySet( ) ) );
    }

    public synchronized void addSubkey( PropertyDB db )
    {
        m_subkeys.put( db.getDBName( ), db );
    }

    public synchronized String getString( String key, String name )
    {
        PropertyDB db = find( key, false );
        return ( db == null ? null : ( String ) db.m_values.get( name ) );
    }

    public String getString( String key, String name, String def )
    {
        String value = getString( key, name );
        return ( value == null ? def : value );
    }

    public int getInteger( String key, String name, int def )
    {
        try
        {
            return Integer.parseInt( getString( key, name ) );
        }
        catch ( NumberFormatException nfe )
        {
            return def;
        }
    }

    public long getLong( String key, String name, long def )
    {
        try
        {
            return Long.parseLong( getString( key, name ) );
        }
        catch ( NumberFormatException nfe )
        {
            return def;
        }
    }

    public boolean getBoolean( String key, String name, boolean def )
    {
        String value = getString( key, name );
        if ( "true".equalsIgnoreCase( value ) )
            return true;
        if ( "false".equalsIgnoreCase( value ) )
            return false;
        return def;
    }

    /**
     * Sets a value, creating the subkeys of key that are missing.
     */
    public synchronized void setString( String key, String name, String value )
    {
        find( key, true ).m_values.put( name, value );
    }

    public void setBoolean( String key, String name, boolean value )
    {
        setString( key, name, String.valueOf( value ) );
    }

    /**
     * Loads each file in dir whose name ends with suffix as a subkey.
     * @return the number of files that failed to load
     */
    public int scanFilespec( String dir, String suffix )
    {
        File[] files = new File( dir ).listFiles( );
        if ( files == null )
            return 0;

        Arrays.sort( files );
        int errors = 0;
        for ( int i = 0; i < files.length; i++ )
        {
            if ( !files[ i ].isFile( ) || !files[ i ].getName( ).endsWith( suffix ) )
                continue;
            try
            {
                addSubkey( new PropertyDB( files[ i ] ) );
            }
            catch ( DBParseException dbpe )
            {
                errors++;
            }
            catch ( IOException ioe )
            {
                errors++;
            }
        }
        return errors;
    }

    /**
     * @return the DB in file form
     */
    public synchronized String toString( )
    {
        StringBuffer sb = new StringBuffer( );
        write( sb, "" );
        return sb.toString( );
    }

    private void write( StringBuffer sb, String indent )
    {
        sb.append( indent ).append( '<' ).append( m_name ).append( ">\n" );
        for ( Iterator i = m_values.entrySet( ).iterator( ); i.hasNext( ); )
        {
            Map.Entry e = ( Map.Entry ) i.next( );
            sb.append( indent ).append( "    <" ).append( e.getKey( ) ).append( '>' );
            sb.append( escape( ( String ) e.getValue( ) ) );
            sb.append( "</" ).append( e.getKey( ) ).append( ">\n" );
        }
        for ( Iterator i = m_subkeys.values( ).iterator( ); i.hasNext( ); )
            ( ( PropertyDB ) i.next( ) ).write( sb, indent + "    " );
        sb.append( indent ).append( "</" ).append( m_name ).append( ">\n" );
    }

    private static String escape( String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private String m_name;
    private LinkedHashMap m_values = new LinkedHashMap( );
    private LinkedHashMap m_subkeys = new LinkedHashMap( );
}
