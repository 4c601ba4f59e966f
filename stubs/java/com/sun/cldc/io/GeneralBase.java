/*
 * Stand-in for the CLDC runtime's com.sun.cldc.io.GeneralBase: the base of
 * connection objects that must offer DataInput and DataOutput but carry their
 * data otherwise; each stream method says it is not supported.
 */
package com.sun.cldc.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GeneralBase implements DataInput, DataOutput {
    private static RuntimeException unsupported() {
        return new RuntimeException("not supported by this connection");
    }

    public void readFully(byte[] b) throws IOException { throw unsupported(); }
    public void readFully(byte[] b, int off, int len) throws IOException { throw unsupported(); }
    public int skipBytes(int n) throws IOException { throw unsupported(); }
    public boolean readBoolean() throws IOException { throw unsupported(); }
    public byte readByte() throws IOException { throw unsupported(); }
    public int readUnsignedByte() throws IOException { throw unsupported(); }
    public short readShort() throws IOException { throw unsupported(); }
    public int readUnsignedShort() throws IOException { throw unsupported(); }
    public char readChar() throws IOException { throw unsupported(); }
    public int readInt() throws IOException { throw unsupported(); }
    public long readLong() throws IOException { throw unsupported(); }
    public float readFloat() throws IOException { throw unsupported(); }
    public double readDouble() throws IOException { throw unsupported(); }
    public String readLine() throws IOException { throw unsupported(); }
    public String readUTF() throws IOException { throw unsupported(); }
    public void write(int b) throws IOException { throw unsupported(); }
    public void write(byte[] b) throws IOException { throw unsupported(); }
    public void write(byte[] b, int off, int len) throws IOException { throw unsupported(); }
    public void writeBoolean(boolean v) throws IOException { throw unsupported(); }
    public void writeByte(int v) throws IOException { throw unsupported(); }
    public void writeShort(int v) throws IOException { throw unsupported(); }
    public void writeChar(int v) throws IOException { throw unsupported(); }
    public void writeInt(int v) throws IOException { throw unsupported(); }
    public void writeLong(long v) throws IOException { throw unsupported(); }
    public void writeFloat(float v) throws IOException { throw unsupported(); }
    public void writeDouble(double v) throws IOException { throw unsupported(); }
    public void writeBytes(String s) throws IOException { throw unsupported(); }
    public void writeChars(String s) throws IOException { throw unsupported(); }
    public void writeUTF(String s) throws IOException { throw unsupported(); }
}
