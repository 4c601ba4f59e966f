/*
 * Tests the Siemens phone API classes and the sms and file Connector schemes against a running
 * emulator, checking their effects through the device folder that DeviceFolder reads and writes.
 * Calls and messages are checked by reading the last line of the "calls" and "messages" files, so
 * each such assertion depends on the action just before it. Tests that create control files such
 * as "phonebook" and "refused" delete them in finally blocks, so later tests do not inherit them.
 */
import static org.junit.Assert.*;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.PhoneBook;
import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.ui.Constraints;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Siemens phone API on the firmware stand-in, with its device folder */
public class PhoneApiTest {
    /**
     * Runs once before any test in the class; Phone.start launches the emulator only on its first
     * call, so every test finds GameMidlet already running.
     */
    @BeforeClass
    public static void phone() throws InterruptedException {
        Phone.start();
    }

    /**
     * split drops trailing empty strings, so a file ending in a newline still yields its last
     * written line: "a\nb\n" gives "b"; an empty file gives "".
     */
    static String lastLine(String file) throws IOException {
        String[] lines = DeviceFolder.read(file).split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void callStartIsPlaced() throws Exception {
        Call.start("+495550101");
        assertEquals("+495550101", lastLine("calls"));
    }

    @Test
    public void phoneBookHoldsTheNumbersOfItsFileOrNone() throws Exception {
        // The two numbers are written as lines, and getMDN is expected to return them in file
        // order.
        DeviceFolder.write("phonebook", "5550001\n5550002\n");
        try {
            assertArrayEquals(new String[] {"5550001", "5550002"}, PhoneBook.getMDN());
        }
        finally {
            // Deleted in finally so a failed assertion cannot leave the phone book for other
            // tests; without the file getMDN must give null, not an empty array.
            DeviceFolder.delete("phonebook");
        }
        assertNull(PhoneBook.getMDN());
    }

    @Test
    public void smsSendsTextAndBytes() throws Exception {
        // send returns the length sent: 5 for "hello" and 2 for the two bytes.
        assertEquals(5, SMS.send("5550102", "hello"));
        assertEquals("5550102 text hello", lastLine("messages"));
        assertEquals(2, SMS.send("5550102", new byte[] {(byte) 0xca, 0x0f}));
        // Binary payloads are logged as lowercase hex, so bytes 0xca and 0x0f appear as "ca0f".
        assertEquals("5550102 binary ca0f", lastLine("messages"));
    }

    @Test
    public void connectionDeliversToListenersOfItsApplicationId() throws Exception {
        final Vector got = new Vector();
        Connection a = new Connection("SMS://5550103:77");
        Connection b = new Connection("SMS://5550103:78");
        // Both connections use number 5550103 but differ in application id; only a's listener may
        // fire, so exactly one entry in got shows delivery is filtered by id.
        a.setListener(data -> got.addElement("77 " + new String(data)));
        b.setListener(data -> got.addElement("78 " + new String(data)));
        a.send("hi".getBytes());
        // The log line holds number:id and the hex of "hi" (0x68 0x69).
        assertEquals("5550103:77 binary 6869", lastLine("messages"));
        // No wait comes before these checks, so the listener must have run before send returned.
        assertEquals(1, got.size());
        assertEquals("77 hi", got.elementAt(0));
    }

    @Test
    public void fileWritesReadsAndTruncates() throws Exception {
        File f = new File();
        int fd = f.open("0:/test/data.bin");
        assertEquals(6, f.write(fd, "abcdef".getBytes(), 0, 6));
        // After six bytes are written, seeking to offset 2 makes the next three-byte read return
        // bytes 2 to 4, "cde".
        f.seek(fd, 2);
        byte[] back = new byte[3];
        assertEquals(3, f.read(fd, back, 0, 3));
        assertEquals("cde", new String(back));
        // truncate is static but takes the descriptor from the instance's open; cutting to 4
        // leaves "abcd".
        File.truncate(fd, 4);
        assertEquals(4, f.length(fd));
        // close returns 0 on success, and the device-folder read follows it so the bytes have been
        // written out.
        assertEquals(0, f.close(fd));
        assertEquals("abcd", DeviceFolder.read("0/test/data.bin"));
        assertEquals(4, File.debugWrite("0:/test/debug.log", "line"));
    }

    @Test
    public void fileCopiesRenamesListsAndDeletes() throws Exception {
        DeviceFolder.write("0/files/one.txt", "1");
        assertEquals(1, File.exists("0:\\files\\one.txt"));
        assertEquals(0, File.copy("0:/files/one.txt", "0:/files/two.txt"));
        assertEquals(0, File.rename("0:/files/two.txt", "0:/files/three.txt"));
        assertTrue(File.isDirectory("0:/files"));
        assertArrayEquals(new String[] {"one.txt", "three.txt"}, File.list("0:/files"));
        assertEquals(0, File.delete("0:/files/three.txt"));
        assertEquals(0, File.exists("0:/files/three.txt"));
        assertTrue(File.spaceAvailable() > 0);
        File f = new File();
        // A name with no drive prefix is kept under a/storage in the device folder, as the
        // Files.exists check on that path confirms.
        f.close(f.open("kept.txt"));
        assertEquals(1, File.exists("kept.txt"));
        assertTrue(Files.exists(DeviceFolder.path("a/storage/kept.txt")));
    }

    @Test
    public void smsConnectorSendsAndReceivesDatagrams() throws Exception {
        DatagramConnection sms = (DatagramConnection) Connector.open("sms://5550104");
        Datagram in = sms.newDatagram(160);
        // receive blocks until a message arrives, so it runs on its own thread; a fail inside it
        // ends only that thread, and the data assertions below are what catch a failure.
        Runnable receive = () -> {
            try {
                sms.receive(in);
            }
            catch (IOException e) {
                fail(e.toString());
            }
        };
        Thread receiver = new Thread(receive);
        receiver.start();
        // The pause lets the receiver block first, so this half checks delivery to a waiting
        // receive.
        Thread.sleep(300);
        sms.send(sms.newDatagram("over sms".getBytes(), 8));
        // The join timeout keeps a lost message from hanging the test; the data check then fails
        // instead.
        receiver.join(5000);
        assertEquals("over sms", new String(in.getData()));
        // The address is "sms:" plus the number, without the "//" given to open, and the log shows
        // application id 0 since none was given.
        assertEquals("sms:5550104", in.getAddress());
        assertEquals("5550104:0 binary 6f76657220736d73", lastLine("messages"));
        // With no receiver waiting, this message must be held and returned at once by the next
        // receive; isAlive after the two-second join detects a receive that blocked.
        sms.send(sms.newDatagram("before receive".getBytes(), 14));
        Thread late = new Thread(receive);
        late.start();
        late.join(2000);
        assertFalse("a message that came first is received at once", late.isAlive());
        assertEquals("before receive", new String(in.getData()));
        // Offset 4 and length 7 select "5550104" out of "to: 5550104".
        in.setData("to: 5550104".getBytes(), 4, 7);
        assertEquals("5550104", new String(in.getData(), in.getOffset(), in.getLength()));
        // After close, send must throw IOException with exactly the message asserted below.
        sms.close();
        try {
            sms.send(sms.newDatagram(1));
            fail("a closed connection sends nothing");
        }
        catch (IOException e) {
            assertEquals("connection not open", e.getMessage());
        }
    }

    @Test
    public void fileConnectorCreatesWritesAndReads() throws Exception {
        // Any file left from an earlier run is removed through the File API first, so create
        // starts from a missing file.
        FileConnection fc = (FileConnection) Connector.open("file:///0:/sounds/poly/test.mid");
        if (fc.exists()) {
            File.delete("0:/sounds/poly/test.mid");
        }
        assertFalse(fc.exists());
        fc.create();
        OutputStream out = fc.openOutputStream();
        out.write("tune".getBytes());
        out.close();
        assertEquals(4, fc.fileSize());
        DataInputStream in = fc.openDataInputStream();
        byte[] back = new byte[4];
        in.readFully(back);
        assertEquals("tune", new String(back));
        // After close even exists throws IOException rather than returning false.
        fc.close();
        try {
            fc.exists();
            fail("a closed connection reads nothing");
        }
        catch (IOException e) {
            assertEquals("connection not open", e.getMessage());
        }
    }

    @Test
    public void phoneNumbersAreDigitsWithAnOptionalPlus() throws Exception {
        assertTrue(Constraints.isPhoneNumber("+49301234"));
        assertTrue(Constraints.isPhoneNumber("0301234"));
        // The rejected cases cover a letter, the empty string, a lone plus, a plus after the start
        // and a space.
        for (String bad : new String[] {"55a0", "", "+", "12+3", "555 01"}) {
            assertFalse(bad, Constraints.isPhoneNumber(bad));
        }
        try {
            // "555O1" holds the letter O in place of a zero; SMS.send must refuse it with
            // IllegalArgumentException.
            SMS.send("555O1", "letter O");
            fail("a number with a letter is refused");
        }
        catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void applicationIdsRunFromOneTo4294967294() {
        // 4294967294 is 2^32 - 2, the highest id accepted; 0 and 4294967295 (2^32 - 1) must both
        // be refused with the same message.
        new Connection("SMS://5550105:4294967294");
        for (String id : new String[] {"0", "4294967295"}) {
            try {
                new Connection("SMS://5550105:" + id);
                fail("application id " + id);
            }
            catch (IllegalArgumentException e) {
                assertEquals("Application id out of range", e.getMessage());
            }
        }
    }

    @Test
    public void parentDirectoriesAreRefused() throws Exception {
        // A ".." inside a drive path and one at the start of a relative name are both refused with
        // the same message.
        for (String name : new String[] {"0:/a/../b.txt", "../b.txt"}) {
            try {
                File.exists(name);
                fail(name);
            }
            catch (IllegalArgumentException e) {
                assertEquals("access to parent directory is not allowed", e.getMessage());
            }
        }
        try {
            // The file scheme applies the same check; the IllegalArgumentException reaches the
            // caller unwrapped because SiemensConnectors rethrows the cause of the reflective
            // call.
            Connector.open("file:///0:/../secret");
            fail("file connection to a parent directory");
        }
        catch (IllegalArgumentException e) {
            assertEquals("access to parent directory is not allowed", e.getMessage());
        }
    }

    @Test
    public void refusedPromptsStopTheRequest() throws Exception {
        // The refused file holds the lines "1" and "2"; while it exists, SMS sending, connection
        // sending and opening a file in a new folder are expected to be denied, but calls are not.
        DeviceFolder.write("refused", "1\n2\n");
        try {
            try {
                SMS.send("5550106", "no");
                fail("message sent");
            }
            catch (NotAllowedException e) {
                assertEquals("SMS send not allowed", e.getMessage());
            }
            try {
                // Connection.send reports refusal with a different message from SMS.send, as
                // asserted.
                new Connection("SMS://5550106:5").send(new byte[1]);
                fail("connection sent");
            }
            catch (NotAllowedException e) {
                assertEquals("NotAllowedException", e.getMessage());
            }
            // nanoTime makes the folder name differ on every run, so each run asks for a path not
            // used before.
            String dir = "refused" + System.nanoTime();
            try {
                new File().open("0:/" + dir + "/x.txt");
                fail("file opened");
            }
            catch (IllegalArgumentException e) {
                assertEquals("insufficient access to file 0:/" + dir + "/x.txt", e.getMessage());
            }
            // Calls are still placed while the refused file exists.
            Call.start("5550106");
            assertEquals("5550106", lastLine("calls"));
        }
        finally {
            // Deleting in finally means later tests never run with refusals in place.
            DeviceFolder.delete("refused");
        }
    }
}
