/*
 * Reads, writes and deletes UTF-8 files under the folder named by the system property device.dir,
 * so tests can check what the game saved on the phone.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The firmware stand-in's device folder, as the tests run it */
class DeviceFolder {
    static Path path(String name) {
        return Paths.get(System.getProperty("device.dir"), name);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(path(name)), "UTF-8");
    }

    static void write(String name, String text) throws IOException {
        // Creating the parent folders first lets nested names like "0/sounds/..." be written into
        // an empty folder.
        Files.createDirectories(path(name).getParent());
        Files.write(path(name), text.getBytes("UTF-8"));
    }

    static void delete(String name) throws IOException {
        Files.deleteIfExists(path(name));
    }
}
