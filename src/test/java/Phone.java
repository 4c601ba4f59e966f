/*
 * Starts MicroEmulator once per JVM with in-memory record stores, a resizable 176×130 device and
 * the Siemens connector set-up, then returns the running GameMidlet.
 */
import org.microemu.MIDletBridge;

/** MicroEmulator running GameMidlet in the test JVM, started once for all tests */
class Phone {
    private static GameMidlet midlet;

    static synchronized GameMidlet start() throws InterruptedException {
        if (midlet == null) {
            org.microemu.app.Main.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "130",
                    "--impl", "emulator.SiemensConnectors", "--appclassloader", "system", "GameMidlet"});
            // Polls every 50 ms, up to 200 times (about 10 seconds), until the MIDlet exists and
            // its canvas is set; after that the result may still be null or lack a canvas.
            for (int i = 0; i < 200 && (midlet == null || midlet.canvas == null); i++) {
                Thread.sleep(50);
                midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            }
        }
        return midlet;
    }
}
