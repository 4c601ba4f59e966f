/*
 * Serves file: connections by stripping the leading slashes from the name, checking it with
 * File.checkFileName, then sizing, reading and writing the file through one shared File object.
 * Calls must come after openPrim, because every path through exists first requires the open flag.
 * A native descriptor is opened on first need, shared by the streams of the connection and
 * released by close.
 */
package com.siemens.mp.io.file;

import com.siemens.mp.io.File;
import com.sun.cldc.io.ConnectionBase;
import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file: connection, "file:///0:/dir/name", over com.siemens.mp.io.File.
 */
public class Protocol extends ConnectionBase
    implements FileConnection, ConnectionBaseInterface
{
    private String path;
    private File file = new File();
    private int fd = -1;
    protected boolean open = false;

    public javax.microedition.io.Connection openPrim(String name, int mode, boolean timeouts)
        throws IOException
    {
        // Skips every leading slash, so "///0:/dir/name" leaves the path "0:/dir/name".
        int pos = 0;
        while (pos < name.length() && name.charAt(pos) == '/') {
            pos++;
        }
        path = name.substring(pos);
        // If this check throws, open stays false and later calls fail in checkOpen.
        File.checkFileName(path);
        open = true;
        return this;
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("connection not open");
        }
    }

    /* the file descriptor of an existing file */
    private int descriptor() throws IOException {
        if (!exists()) {
            throw new IOException("file does not exist: " + path);
        }
        // The descriptor is opened once and cached, so later streams and size queries reuse it
        // until close.
        if (fd == -1) {
            fd = file.open(path);
        }
        return fd;
    }

    public boolean exists() throws IOException {
        checkOpen();
        return File.exists(path) == 1;
    }

    public void create() throws IOException {
        if (exists()) {
            throw new IOException("file exists: " + path);
        }
        fd = file.open(path);
    }

    public long fileSize() throws IOException {
        return file.length(descriptor());
    }

    public InputStream openInputStream() throws IOException {
        final int fd = descriptor();
        return new InputStream() {
            // Each stream keeps its own offset starting at zero and seeks before every read, so
            // streams sharing the descriptor do not move each other's position.
            int pos = 0;

            public int read() throws IOException {
                byte b[] = new byte[1];
                // Any count other than 1, such as 0 or -1, is reported as end of stream; otherwise
                // the byte is widened to 0..255.
                return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                file.seek(fd, pos);
                int n = file.read(fd, b, off, len);
                if (n > 0) {
                    pos += n;
                }
                return n;
            }
        };
    }

    public OutputStream openOutputStream() throws IOException {
        final int fd = descriptor();
        return new OutputStream() {
            int pos = 0;

            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                file.seek(fd, pos);
                // The offset advances by the count the write returns, so the next call seeks to
                // just past the bytes actually written.
                pos += file.write(fd, b, off, len);
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        // Resetting fd makes a later descriptor() open the file afresh; clearing open makes
        // exists, and everything built on it, fail until openPrim runs again.
        if (fd != -1) {
            file.close(fd);
            fd = -1;
        }
        open = false;
    }
}
