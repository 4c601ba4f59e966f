import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The firmware stand-in's device folder, as the tests run it */
class DeviceFolder {
    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("device.dir"), name)), "UTF-8");
    }
}
