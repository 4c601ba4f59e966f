/*
 * Exercises the phone API once per number and per file name, printing each result. startApp hands
 * every call to show as a Job, and show prints the result or whatever was thrown, so one failing
 * call never stops the others. Numbers and names come from the comma-separated system properties
 * "numbers" and "files". For each number it starts a call, sends a text and a binary message,
 * sends over a Connection with a listener, and sends and receives one datagram. For each file it
 * writes, reads, truncates, copies, renames, lists and deletes, then repeats through a
 * FileConnection, before printing the free space and exiting.
 */
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.PhoneBook;
import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Calls each public job of the Siemens phone API once for every number in the
 * system property "numbers" and every file in "files" (comma-separated), and
 * prints what comes back. See README.md for the command that runs it.
 */
public class PhoneApiExample extends MIDlet {
    /**
     * Returning a value lets show print what each call gives back, and the throws clause lets
     * checked exceptions reach show's catch.
     */
    interface Job {
        Object run() throws Exception;
    }

    static void show(String job, Job j) {
        try {
            Object result = j.run();
            // A String[] result, such as a folder listing, is joined with ", "; any other result
            // is concatenated as is, so a null prints as "null".
            System.out.println(job + ": " + (result instanceof String[] ? String.join(", ", (String[]) result) : result));
        } catch (Throwable e) {
            // Catching Throwable rather than Exception keeps errors from ending the run too.
            System.out.println(job + ": " + e);
        }
    }

    protected void startApp() {
        show("PhoneBook.getMDN", () -> PhoneBook.getMDN());
        // An unset property gives "", and "".split(",") yields one empty string, so each job still
        // runs once, with an empty number.
        for (String n : System.getProperty("numbers", "").split(",")) {
            show("Call.start " + n, () -> { Call.start(n); return "started"; });
            show("SMS.send text " + n, () -> SMS.send(n, "Hello " + n));
            show("SMS.send bytes " + n, () -> SMS.send(n, new byte[] {1, 2, 3}));
            show("Connection.send " + n, () -> {
                Connection c = new Connection("SMS://" + n + ":4711");
                c.setListener(new ConnectionListener() {
                    public void receiveData(byte[] data) {
                        System.out.println("  listener received: " + new String(data));
                    }
                });
                c.send(("ping " + n).getBytes());
                return "sent";
            });
            show("Connector sms://" + n, () -> {
                DatagramConnection sms = (DatagramConnection) Connector.open("sms://" + n);
                Datagram in = sms.newDatagram(160);
                // receive blocks until a datagram arrives, so it runs on its own thread and
                // reports through show under this job.
                Thread receiver = new Thread(() -> show("  receive", () -> { sms.receive(in); return new String(in.getData()); }));
                receiver.start();
                // The short sleep lets the receiver start waiting before the datagram is sent.
                Thread.sleep(200);
                byte[] text = ("datagram to " + n).getBytes();
                sms.send(sms.newDatagram(text, text.length));
                // join returns after at most two seconds even if receive is still blocked, and the
                // connection is closed either way.
                receiver.join(2000);
                sms.close();
                return "sent to " + in.getAddress();
            });
        }
        for (String name : System.getProperty("files", "").split(",")) {
            show("File write/read " + name, () -> {
                File f = new File();
                int fd = f.open(name);
                byte[] text = ("contents of " + name).getBytes();
                f.write(fd, text, 0, text.length);
                // Seeking back to 0 makes the read start at the bytes just written rather than at
                // the end of them.
                f.seek(fd, 0);
                byte[] back = new byte[text.length];
                f.read(fd, back, 0, back.length);
                int length = f.length(fd);
                // The length is taken before and after so the message shows the effect; for name
                // "a.txt" the text is 17 bytes, and the second number is the length after
                // truncating to 8.
                File.truncate(fd, 8);
                int truncated = f.length(fd);
                f.close(fd);
                return new String(back) + " (" + length + " bytes, truncated to " + truncated + ")";
            });
            show("File.exists " + name, () -> File.exists(name));
            // The copy is renamed to ".old" and later deleted, so when every step succeeds no
            // extra file remains.
            show("File.copy " + name, () -> File.copy(name, name + ".copy"));
            show("File.rename " + name, () -> File.rename(name + ".copy", name + ".old"));
            // Keeps the part before the last '/', but at least the first two characters, or the
            // whole name if it is shorter: "a:/b/c.txt" gives "a:/b", "x.txt" gives "x.".
            String dir = name.substring(0, Math.min(name.length(), Math.max(name.lastIndexOf('/'), 2)));
            show("File.isDirectory " + dir, () -> File.isDirectory(dir));
            show("File.list " + dir, () -> File.list(dir));
            show("File.delete " + name + ".old", () -> File.delete(name + ".old"));
            show("File.debugWrite " + name + ".log", () -> File.debugWrite(name + ".log", "debug line\n"));
            show("Connector file:///" + name + ".fc", () -> {
                FileConnection fc = (FileConnection) Connector.open("file:///" + name + ".fc");
                // The file is created only when missing, so a later run reuses it.
                if (!fc.exists()) {
                    fc.create();
                }
                OutputStream out = fc.openOutputStream();
                out.write(("through the file connection to " + name).getBytes());
                out.close();
                DataInputStream in = fc.openDataInputStream();
                // fileSize is read after the output stream is closed, so the buffer is sized for
                // the bytes just written and readFully fills it exactly.
                byte[] back = new byte[(int) fc.fileSize()];
                in.readFully(back);
                fc.close();
                return new String(back);
            });
        }
        show("File.spaceAvailable", () -> File.spaceAvailable());
        // Exiting right after the last job ends the process without waiting for the platform to
        // stop the MIDlet.
        System.exit(0);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
