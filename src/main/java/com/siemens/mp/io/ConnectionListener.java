package com.siemens.mp.io;

/**
 * Receives the data that arrives on a Connection.
 */
public interface ConnectionListener
{
    /**
     * Gets the bytes that arrived, as one array.
     */
    void receiveData(byte[] data);
}
