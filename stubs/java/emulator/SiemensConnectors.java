/*
 * Stand-in for the phone's Connector set-up: a MicroEmulator --impl class that
 * hands the "sms" and "file" schemes to com.siemens.mp.io.<scheme>.Protocol,
 * loaded through the running MIDlet's class loader.
 */
package emulator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SiemensConnectors implements ImplementationInitialization, ConnectorDelegate {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.indexOf(':');
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object protocol;
        try {
            protocol = Class.forName("com.siemens.mp.io." + name.substring(0, colon) + ".Protocol", true, loader).newInstance();
        } catch (Exception e) {
            throw new ConnectionNotFoundException(name);
        }
        try {
            return (Connection) protocol.getClass().getMethod("openPrim", String.class, int.class, boolean.class)
                    .invoke(protocol, name.substring(colon + 1), mode, timeouts);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        } catch (IllegalAccessException | NoSuchMethodException e) {
            throw new ConnectionNotFoundException(name);
        }
    }

    public Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        return ((InputConnection) open(name, Connector.READ)).openDataInputStream();
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return ((OutputConnection) open(name, Connector.WRITE)).openDataOutputStream();
    }

    public InputStream openInputStream(String name) throws IOException {
        return openDataInputStream(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return openDataOutputStream(name);
    }
}
