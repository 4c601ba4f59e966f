/*
 * Holds one SMS payload and its destination number for the DatagramConnection API. The constructor
 * keeps the caller's array, while setData copies into a new array of exactly length bytes.
 * getAddress adds the "sms:" prefix to the number, and setAddress requires and strips it, so their
 * values round-trip.
 */
package com.siemens.mp.io.sms;

import com.sun.cldc.io.GeneralBase;

import javax.microedition.io.Datagram;

public class SMSDatagram extends GeneralBase implements Datagram {
    private byte buf[];
    private int length;
    private String phoneNumber = null; 
    private String protocolPrefix = "sms:";
    private int offset;
    public static final int MAX_SMS_SIZE = 160;

    /**
     * The array is kept, not copied; for example, length 200 with a 256-byte buf passes the first
     * check but fails the MAX_SMS_SIZE check.
     */
    public SMSDatagram(byte buf[], int length, String phoneNumber) {
        if (length > buf.length) {
            throw new IllegalArgumentException("illegal length");
        }
        if (length > MAX_SMS_SIZE) {
            throw new IllegalArgumentException("length ("
                                               + length
                                               + ") exceeds max. length ("
                                               + MAX_SMS_SIZE + ")");
        }
        this.buf = buf;
        this.length = length;
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return protocolPrefix + phoneNumber;
    }

    public byte[] getData() {
        return buf;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * buf is kept; Protocol.receive calls this when no data arrived.
     */
    public void reset() {
        this.offset = 0;
        this.length = 0;
    }

    public void setAddress(String address) {
        // The match is case-sensitive; "sms:12345" stores "12345".
        if (!address.startsWith(protocolPrefix)) {
            throw new IllegalArgumentException("Invalid datagram address "
                                               + address);
        }
        this.phoneNumber = address.substring(protocolPrefix.length());
    }

    public void setAddress(Datagram reference) {
        setAddress(reference.getAddress());
    }

    public void setData(byte[] buffer, int offset, int length) {
        // offset becomes 0 because the copy starts at index 0 of the new array; no MAX_SMS_SIZE
        // check is made here.
        this.buf = new byte[length];
        this.length = length;
        this.offset = 0;
        System.arraycopy(buffer, offset, this.buf, 0, length);
    }

    public void setLength(int length) {
        // Unlike the constructor, this does not check the value against buf or MAX_SMS_SIZE.
        this.length = length;
    }

    public String toString() {
        StringBuffer tmp = new StringBuffer();
        tmp.append("SMSDatagram: \n");
        tmp.append("protocol = " + protocolPrefix + "\n");
        tmp.append("phone number = " + phoneNumber + "\n");
        return tmp.toString();
    }
}
