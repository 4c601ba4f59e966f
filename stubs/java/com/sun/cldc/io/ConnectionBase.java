/*
 * Stand-in for the CLDC runtime's com.sun.cldc.io.ConnectionBase: the base of
 * protocol handlers; open() hands the name to the handler's openPrim().
 */
package com.sun.cldc.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public abstract class ConnectionBase implements ConnectionBaseInterface {
    public void open(String name, int mode, boolean timeouts) throws IOException {
        openPrim(name, mode, timeouts);
    }

    public abstract Connection openPrim(String name, int mode, boolean timeouts) throws IOException;
}
