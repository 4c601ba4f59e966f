/*
 * Runs the game: the first startApp loads the text and value tables from UTF-8 resources, reads
 * saved settings and scores from the record store, then builds the canvas, which loads its options
 * and navigates. Settings sit in a Hashtable and scores in two parallel arrays kept best first.
 * saveSetting with commit, and every submitScore, write both back as two records, so readStore and
 * writeStore must keep the same record layout. Numbered resources under /res/ are read whole by
 * loadResource. destroyApp saves the canvas options before notifying the platform.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /** Sound format of the shipped sounds: 3 is MIDI */
    static final int SOUND_TYPE = 3;
    /**
     * Bounds both score arrays and scoreCount.
     */
    static final int MAX_SCORES = 10;
    static final String STORE = "BubbleBoost";
    static Random rnd = new Random();

    public Display display;
    public boolean soundOn, musicOn, vibrationOn, backlightOn;
    public int scoreCount;
    /**
     * scoreNames[i] and scoreValues[i] form one entry; only the first scoreCount slots are in use,
     * highest value first, and the name holds the date the score was made.
     */
    public String scoreNames[] = new String[MAX_SCORES];
    public int scoreValues[] = new int[MAX_SCORES];
    BubbleBoostCanvas canvas;
    /**
     * Only settings exists from construction; texts and values stay null until startApp reads
     * them, so loadSetting and submitScore work on a midlet that was never started.
     */
    Hashtable texts, values, settings = new Hashtable();

    public void startApp() {
        // startApp can run again after a pause, so this check makes the setup run once; if reading
        // failed, canvas is still null and the next call retries.
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        try {
            texts = readTable("/text.txt");
            values = readTable("/values.txt");
            readStore();
            canvas = new BubbleBoostCanvas(this);
            canvas.loadOptions();
            canvas.navigate(7);
        }
        catch (IOException e) {
            log("startApp: " + e);
        }
    }

    public void pauseApp() {
    }

    /** Saves the options, and with them every setting, then ends */
    public void destroyApp(boolean unconditional) {
        // canvas is null when startup failed, leaving no options to save.
        if (canvas != null) {
            canvas.saveOptions();
        }
        notifyDestroyed();
    }

    /** A shipped resource by number, null for one not shipped */
    public static InputStream openResource(int id) {
        // Resource id 5 opens "/res/5"; getResourceAsStream gives null when it is absent.
        return GameMidlet.class.getResourceAsStream("/res/" + id);
    }

    /**
     * Reads the whole resource in 1 KB chunks; returns null both for a missing resource and for a
     * read error, so callers cannot tell the two apart.
     */
    public static byte[] loadResource(int id) {
        InputStream is = openResource(id);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            for (int n; (n = is.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }

    /** A number in [0, n) */
    public static int random(int n) {
        // nextInt rejects n <= 0 with an IllegalArgumentException.
        return rnd.nextInt(n);
    }

    public void log(String s) {
        System.out.println(s);
    }

    public int getSoundType() {
        return SOUND_TYPE;
    }

    public String getText(int index) {
        // Keys are Integer objects; an index absent from /text.txt gives null.
        return (String) texts.get(new Integer(index));
    }

    public int getValue(int index) {
        String s = (String) values.get(new Integer(index));
        // An index absent from /values.txt gives -1, which cannot be told from a stored -1; a
        // non-numeric value throws NumberFormatException.
        return s == null ? -1 : Integer.parseInt(s);
    }

    /** Reads "index=text" lines of a UTF-8 resource */
    Hashtable readTable(String name) throws IOException {
        // Reads one character at a time; a line ends at '\n' or at end of stream, so a last line
        // without a newline still counts. Lines without '=', or starting with it, are skipped; the
        // text after the first '=' is kept whole, any '\r' included; a non-numeric key throws
        // NumberFormatException, and a repeated index keeps its later line. "214=Level @" maps 214
        // to "Level @".
        Hashtable table = new Hashtable();
        InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
        StringBuffer line = new StringBuffer();
        // Starting c at 0 enters the loop; after -1 is read the pending line is handled once more
        // before the loop ends.
        for (int c = 0; c != -1;) {
            c = in.read();
            if (c != '\n' && c != -1) {
                line.append((char) c);
                continue;
            }
            String s = line.toString();
            int eq = s.indexOf('=');
            if (eq > 0) {
                table.put(Integer.valueOf(s.substring(0, eq)), s.substring(eq + 1));
            }
            line.setLength(0);
        }
        in.close();
        return table;
    }

    public String loadSetting(String key) {
        return (String) settings.get(key);
    }

    public void saveSetting(String key, String value, boolean commit) {
        settings.put(key, value);
        // Without commit the value stays in memory until the next write, which a later commit or
        // any submitScore performs.
        if (commit) {
            writeStore();
        }
    }

    /** Inserts a score into the table, best first */
    public void submitScore(int score) {
        // i starts at the first free slot, or at the last slot when the table is full.
        int i = Math.min(scoreCount, MAX_SCORES - 1);
        // A full table drops a score that is not above the tenth; a tie with it is dropped too.
        if (scoreCount == MAX_SCORES && scoreValues[i] >= score) {
            return;
        }
        // Shifts lower scores down one slot until i is where the score belongs; equal scores stay
        // above the new one, and on a full table the last entry falls off. With 900, 300 stored,
        // submitting 500 shifts 300 to slot 2 and stores 500 in slot 1.
        for (; i > 0 && scoreValues[i - 1] < score; i--) {
            scoreValues[i] = scoreValues[i - 1];
            scoreNames[i] = scoreNames[i - 1];
        }
        Calendar c = Calendar.getInstance();
        scoreValues[i] = score;
        // Calendar.MONTH counts from 0, hence the +1, giving names like "5.3.2024" for day, month,
        // year.
        scoreNames[i] = c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
        scoreCount = Math.min(scoreCount + 1, MAX_SCORES);
        writeStore();
    }

    /** Record 1 holds the settings, record 2 the score table */
    void readStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // Only a store with exactly two records is read; any other count leaves the
                // defaults in place.
                if (rs.getNumRecords() == 2) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    // Record 1 is a count followed by that many key/value pairs written with
                    // writeUTF.
                    for (int n = in.readInt(); n > 0; n--) {
                        settings.put(in.readUTF(), in.readUTF());
                    }
                    in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
                    scoreCount = in.readInt();
                    for (int i = 0; i < scoreCount; i++) {
                        scoreNames[i] = in.readUTF();
                        scoreValues[i] = in.readInt();
                    }
                }
            }
            finally {
                rs.closeRecordStore();
            }
        }
        catch (Exception e) {
            // Any failure, a truncated record included, is logged; settings read before it stay in
            // the table.
            log("readStore: " + e);
        }
    }

    void writeStore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(settings.size());
            for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) settings.get(key));
            }
            byte record1[] = bytes.toByteArray();
            // The bytes of record 1 are copied out first; reset then lets the same
            // DataOutputStream write record 2 from the start of the buffer.
            bytes.reset();
            out.writeInt(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                out.writeUTF(scoreNames[i]);
                out.writeInt(scoreValues[i]);
            }
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // A new store gets both records added, taking record IDs 1 and 2 as readStore
                // expects; otherwise both are overwritten in place.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(record1, 0, record1.length);
                    rs.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                else {
                    rs.setRecord(1, record1, 0, record1.length);
                    rs.setRecord(2, bytes.toByteArray(), 0, bytes.size());
                }
            }
            finally {
                rs.closeRecordStore();
            }
        }
        catch (Exception e) {
            log("writeStore: " + e);
        }
    }
}
