/*
 * Adapts an SMS link to the DatagramConnection interface. openPrim strips an optional leading "//"
 * from the name, builds a Connection for "SMS:" plus the rest, and registers itself as that
 * connection's listener. send passes a datagram's backing array to the connection and turns
 * NotAllowedException into IOException. receive blocks on this object's monitor until receiveData
 * stores an incoming buffer in dataBuffer and calls notify, so dataBuffer is a single slot shared
 * under that lock. send, receive and newDatagram require open, which openPrim sets and close
 * clears.
 */
package com.siemens.mp.io.sms;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.sun.cldc.io.ConnectionBase;
import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.IOException;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public class Protocol extends ConnectionBase
    implements DatagramConnection, ConnectionListener, ConnectionBaseInterface
{
    final static boolean DebugOutp = false;

    private Connection smsConnection = null;
    private String phoneNumber;
    protected byte dataBuffer[];
    protected boolean open = false;

    /*
     * Not supported, connections are opened by openPrim.
     */
    public void open(String name, int flags, boolean doTimeout) throws IOException {
        /* prevent this variant from beeing called */
        throw new RuntimeException ("'open' Should not be called, use openPrim");
    }

    public javax.microedition.io.Connection openPrim(String name, int flags, boolean doTimeout)
        throws IOException
    {
        int len = name.length();
        int pos = 0;
        // For example, "//12345" gives pos 2 and the phone number "12345", while a bare "//" gives
        // len 2 <= pos 2 and is rejected below.
        if ((len >= 2) && (name.charAt (0) == '/') && (name.charAt (1) == '/')) {
            pos += 2;
        }
        if (len <= pos) {
            throw new IllegalArgumentException ("no phone number given");
        }
        name = new String(name.substring (pos));
        phoneNumber = name;
        // The Connection constructor checks the number with Constraints.isPhoneNumber and throws
        // IllegalArgumentException if it fails; registering the listener is what routes incoming
        // data to receiveData.
        smsConnection = new Connection("SMS:" + phoneNumber);
        smsConnection.setListener(this);
        open = true;
        return this;
    }

    public int getMaximumLength() {
        return SMSDatagram.MAX_SMS_SIZE;
    }

    public int getNominalLength() {
        return getMaximumLength();
    }

    public void send(Datagram dg) throws IOException {
        if (!open) {
            throw new IOException("connection not open");
        }
        try {
            // Only the array from getData is passed on; the datagram's offset and length are not.
            smsConnection.send(dg.getData());
        } catch(NotAllowedException nae) {
            throw new IOException ("NotAllowedException from send");
        }
    }

    public void receive(Datagram dg) throws IOException {
        if (!open) {
            throw new IOException("connection not open");
        }
        synchronized (this) {
            try {
                // The wait happens once, not in a loop, so an interrupt or an empty wake-up falls
                // through to the null check below.
                if (dataBuffer == null) {
                    wait();
                }
            } catch(InterruptedException ie) {
                /* ignore exception */
            }
            if (dataBuffer == null) {
                dg.reset();
                throw new IOException ("no data received");
            }

            // could be solved a better way by cloning Datagram ...
            dg.setData (dataBuffer, 0, dataBuffer.length);
            // Clearing the slot makes the next receive wait for a new message.
            dataBuffer = null;
        }
    }

    public void receiveData(byte buf[]) {
            synchronized (this) { 
                // A buffer that has not yet been read is overwritten.
                dataBuffer = buf;
                notify();
            }
    }

    public void close() throws IOException {
        // smsConnection is left as is; only the flag and the number are cleared.
        open = false;
        phoneNumber = null;
    }

    public Datagram newDatagram(int size) throws IOException {
        return newDatagram(new byte[size], size);
    }

    public Datagram newDatagram(int size, String addr) throws IOException {
        return newDatagram(new byte[size], size, phoneNumber);
    }

    public Datagram newDatagram(byte[] buf, int size) throws IOException {
        return newDatagram(buf, size, phoneNumber);
    }

    /**
     * addr is not used, so every datagram carries this connection's own number; the size limits
     * are checked by SMSDatagram.
     */
    public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException {
        if (!open) {
            throw new IOException("connection not open");
        }
        return new SMSDatagram(buf, size, phoneNumber);
    }
}
