/*
 * Starts one shared server on port 40410 whose asks answer twice the first int of the settings and
 * whose streams send consecutive ints every 10 ms, queuing the exception that stops each stream.
 * The tests check an ask, a UDP stream stopped by endStream, and an ask to a server that closed
 * its connection.
 */
package fr.m2m.remote;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.*;
import java.nio.*;
import java.util.concurrent.*;
import org.junit.*;

public class RemoteProtocolTest {

    /**
     * Static because the handler outlives each test. The UDP test takes from here the exception
     * that ended its stream.
     */
    private static final BlockingQueue<Exception> streamEnds = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void listen() throws Exception {
        RemoteServerProtocoleProvider.getRemoteServerProvider().listen(40410, new IRemoteServerProvider.Handler() {
            @Override
            public ByteBuffer ask(Command cmd) {
                return frame(cmd.getSettings().getInt() * 2);
            }

            @Override
            public void stream(Command cmd, IRemoteServerProvider.Sender sender) {
                try {
                    // Starts at the command's id, so command 7 sends 7, then 8, then 9.
                    for (int frame = cmd.getID(); ; ++frame) {
                        sender.send(frame(frame));
                        Thread.sleep(10);
                    }
                } catch (LostClientConnectionException | InterruptedException e) {
                    streamEnds.add(e);
                }
            }
        });
    }

    private static ByteBuffer frame(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, value);
    }

    private static IRemoteClient connect(int port, boolean useStreamUDP) {
        return RemoteClientProtocoleProvider.getRemoteClientProvider().connect(InetAddress.getLoopbackAddress(), port, useStreamUDP);
    }

    @Test
    public void askIsAnsweredFromItsSettings() throws Exception {
        // The settings hold 21, so the answer is 42; the id 43 plays no part.
        assertEquals(42, connect(40410, false).ask(new Command(43, frame(21))).getInt());
    }

    @Test
    public void streamOverUDPRunsUntilEndStream() throws Exception {
        IRemoteClient client = connect(40410, true);
        BlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        client.startStream(new Command(7), data -> frames.add(data.getInt()));
        assertEquals(7, (int) frames.poll(5, SECONDS));
        assertEquals(8, (int) frames.poll(5, SECONDS));
        client.endStream(new Command(7));
        // Closing the client's stream connection makes the server close its side, so the handler's
        // next send throws LostClientConnectionException.
        assertTrue(streamEnds.poll(5, SECONDS) instanceof LostClientConnectionException);
    }

    @Test(expected = LostServerConnectionException.class)
    public void askToAServerThatClosedTheConnectionThrows() throws Exception {
        try (ServerSocket server = new ServerSocket(40411)) {
            IRemoteClient client = connect(40411, false);
            // The accepted connection is closed before the ask, so the ask's write or read fails
            // and surfaces as LostServerConnectionException.
            server.accept().close();
            client.ask(new Command(41));
        }
    }
}
