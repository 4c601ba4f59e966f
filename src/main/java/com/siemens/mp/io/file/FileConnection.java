package com.siemens.mp.io.file;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * A connection to a file of the phone, opened with Connector.open("file:///...").
 */
public interface FileConnection extends StreamConnection
{
    boolean exists() throws IOException;
    void create() throws IOException;
    long fileSize() throws IOException;
}
