package fr.m2m.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serves the clients of {@link IRemoteClientProvider}.
 */
public interface IRemoteServerProvider {

    /**
     * Binds the port, serves each client on a thread of its own, and returns.
     */
    void listen(int port, Handler handler) throws IOException;

    /**
     * What the server does with the commands of its clients.
     */
    interface Handler {
        /** The answer to an asked command; an empty buffer when there is none. */
        ByteBuffer ask(Command cmd);

        /** Run on a thread of its own when a client starts the stream of cmd: sends frames until sender throws. */
        void stream(Command cmd, Sender sender);
    }

    /**
     * Sends the frames of a stream to its client.
     */
    interface Sender {
        /** Throws once the client has ended that stream or is gone. */
        void send(ByteBuffer data) throws LostClientConnectionException;
    }
}
