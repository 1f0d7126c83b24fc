package fr.m2m.remote;

import java.nio.ByteBuffer;

/**
 * Client connected to a remote server: asks it commands and receives their streams.
 */
public interface IRemoteClient {

    /**
     * Sends a command and waits for the server's answer (empty when there is none).
     */
    ByteBuffer ask(Command cmd) throws LostServerConnectionException;

    /**
     * Starts the stream of a command: each of its frames is handed to the receiver.
     */
    void startStream(Command cmd, Receiver receiver) throws LostServerConnectionException;

    /**
     * Ends the stream of a command.
     */
    void endStream(Command cmd) throws LostServerConnectionException;

    /**
     * Ends the streams and the connection.
     */
    void disconnect();

    /**
     * Receives the frames of a stream.
     */
    interface Receiver {
        /**
         * In RemoteClient this is called on the stream's own thread, one frame at a time, each in
         * a fresh little-endian buffer the receiver may keep.
         */
        void receive(ByteBuffer data);
    }
}
