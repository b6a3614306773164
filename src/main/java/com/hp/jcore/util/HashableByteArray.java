/*
 * Wraps a byte array so it can act as a hash key compared by content, and converts Java objects to
 * and from such arrays. createFromObject serializes one object into the bytes, and toObject reads
 * it back. The hash is the sum of the bytes, worked out once in the constructor.
 */
package com.hp.jcore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HashableByteArray implements Serializable
{
	public HashableByteArray( byte[] bytes )
	{
		if ( bytes == null ) throw new NullPointerException();

		m_bytes = bytes;

		int hc = 0;
		// Bytes {1, -1, 5} sum to 5, and so does any reordering of them.
		for ( int i=0; i<m_bytes.length; i++ ) hc += m_bytes[ i ];

		m_hashCode = hc;
	}

	public int hashCode()
	{
		return m_hashCode;
	}

	public boolean equals( Object o )
	{
		// Hash and length checks reject most mismatches before the byte-by-byte loop.
		if ( o instanceof HashableByteArray &&
		     m_hashCode == o.hashCode() &&
		     m_bytes.length == ( ( HashableByteArray ) o ).m_bytes.length )
		{
			byte[] bytes = ( ( HashableByteArray ) o ).m_bytes;

			for ( int i=0; i<m_bytes.length; i++ )
			{
				if ( m_bytes[ i ] != bytes[ i ] ) return false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		return "com.hp.jcore.util.HashableByteArray:hashCode=" + m_hashCode;
	}

	/*
	** Do NOT change these without creating migrate()
	*/
	private byte[] m_bytes;
	private int m_hashCode;
	/**
	 * A fixed serialVersionUID keeps stored instances readable while the fields stay as they are.
	 */
	static final long serialVersionUID = -7232248651566725777L;

	public Object toObject()
		throws IOException, ClassNotFoundException, ClassCastException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream( m_bytes );
		ObjectInputStream ois = new ObjectInputStream( bais );
		// Only the first object in the bytes is read.
		Object o = ois.readObject();
		ois.close();
		return o;
	}

	public static HashableByteArray createFromObject( Object o )
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream( baos );
		oos.writeObject( o );
		// The flush pushes buffered stream data into baos before toByteArray copies it.
		oos.flush();
		byte[] bytes = baos.toByteArray();
		oos.close();
		return new HashableByteArray( bytes );
	}

	public byte[] getBytes()
	{
		return m_bytes;
	}
}
