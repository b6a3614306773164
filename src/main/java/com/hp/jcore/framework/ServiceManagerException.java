package com.hp.jcore.framework;

/**
 * Thrown when a service lookup fails: code 102 when it could not run, 1 when nothing was found.
 */
public class ServiceManagerException extends Exception
{
    public ServiceManagerException(String message, int code)
    {
        super(message);
        m_code = code;
    }

    public int getErrorCode()
    {
        return m_code;
    }

    private int m_code;
}
