/*
 * Starts the device server stub on port 40400 from a bursts file, runs MainClientStream against it
 * with standard output captured, and checks the printed figures and stream output.
 */
import static org.junit.Assert.assertTrue;

import fr.m2m.remote.test.MainClientStream;
import java.io.*;
import org.junit.Test;

public class DeviceServerTest {

    @Test
    public void mainClientStreamRunsAgainstTheDeviceServer() throws Exception {
        DeviceServer.main(new String[] {"40400", "stubs/bursts.txt"});
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed));
        try {
            MainClientStream.main(new String[0]);
        } finally {
            // Restores the real output even when the client throws.
            System.setOut(out);
        }
        String text = printed.toString();
        for (String figure : new String[] {"rafale est : 2", "echantillonage est : 20 us", "piece :5920.0",
                "specimen index :3", "t :4.5", "Pas de trajet..."}) {
            assertTrue(figure, text.contains(figure));
        }
        // Requires three times, in order, a line ending in ". == 20 frames" followed by three
        // dots.
        assertTrue(text, text.matches("(?s)(.*?\\. == 20 frames\\R\\.{3}){3}.*"));
    }
}
