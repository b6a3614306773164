package com.hp.jcore.util;

/**
 * Thrown when a configuration file cannot be parsed.
 */
public class DBParseException extends Exception
{
    public DBParseException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
