import org.microemu.MIDletBridge;

/** MicroEmulator running GameMidlet in the test JVM, started once for all tests */
class Phone {
    private static GameMidlet midlet;

    static synchronized GameMidlet start() {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--impl", "emulator.SiemensConnectors",
                    "--appclassloader", "system", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
