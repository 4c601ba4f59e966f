/*
 * Stand-in for the CLDC runtime's com.sun.cldc.io.ConnectionBaseInterface:
 * what a protocol handler implements so that the Connector can open it.
 */
package com.sun.cldc.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionBaseInterface {
    Connection openPrim(String name, int mode, boolean timeouts) throws IOException;
}
