package com.siemens.mp;

/**
 * Thrown when the phone, or its user, does not allow a request.
 */
public class NotAllowedException extends Exception
{
    public NotAllowedException(String message)
    {
        super(message);
    }
}
