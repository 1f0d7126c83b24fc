/*
 * Implements the client side of the remote protocol over plain sockets. Asks share the one
 * connection the constructor opens and are answered on it in turn. Each startStream opens another
 * connection to the same server, sends the command there, and starts a thread that hands every
 * frame to the receiver until reading fails. The streams map holds what to close for each running
 * stream, and endStream and disconnect close it to stop that thread.
 */
package fr.m2m.remote;

import static fr.m2m.remote.RemoteServerProvider.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of the protocol that {@link RemoteServerProvider} describes: one connection for the asks, and one for
 * each stream, which endStream closes.
 */
class RemoteClient implements IRemoteClient {

    private final boolean useStreamUDP;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Keys are compared with the command's equals, so endStream must get a command equal to the
     * one started. The value is the UDP socket over UDP, else the stream connection.
     */
    private final Map<Command, Closeable> streams = new ConcurrentHashMap<>();

    RemoteClient(InetAddress address, int port, boolean useStreamUDP) throws IOException {
        this.useStreamUDP = useStreamUDP;
        socket = new Socket(address, port);
        in = input(socket);
        out = output(socket);
    }

    private static void send(DataOutputStream out, int kind, Command cmd) throws IOException {
        out.writeInt(kind);
        out.writeInt(cmd.getID());
        write(out, cmd.getSettings());
    }

    /**
     * Synchronized so that one ask's message and its answer cannot interleave with another ask's
     * on the shared connection.
     */
    @Override
    public synchronized ByteBuffer ask(Command cmd) throws LostServerConnectionException {
        try {
            send(out, ASK, cmd);
            return read(in);
        } catch (IOException e) {
            throw new LostServerConnectionException("Lost connection with the server: " + e);
        }
    }

    @Override
    public void startStream(Command cmd, Receiver receiver) throws LostServerConnectionException {
        try {
            Socket stream = new Socket(socket.getInetAddress(), socket.getPort());
            DatagramSocket udp = useStreamUDP ? new DatagramSocket() : null;
            // The kind field carries the local UDP port the server must send frames to, or 0 to
            // have frames written back on this connection.
            send(output(stream), udp == null ? 0 : udp.getLocalPort(), cmd);
            Closeable end = udp == null ? stream : udp;
            streams.put(cmd, end);
            DataInputStream frames = input(stream);
            new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[MAX_LENGTH], MAX_LENGTH);
                try {
                    while (true) {
                        if (udp == null) {
                            receiver.receive(read(frames));
                        } else {
                            udp.receive(packet);
                            // Copied because the packet's buffer is reused by the next receive,
                            // and ordered little-endian like the buffers read returns.
                            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                            receiver.receive(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                        }
                    }
                } catch (IOException e) {
                    // ended by endStream, or lost: endStream then throws
                    streams.remove(cmd, end);
                    close(stream);
                }
            }).start();
        } catch (IOException e) {
            throw new LostServerConnectionException("Lost connection with the server: " + e);
        }
    }

    @Override
    public void endStream(Command cmd) throws LostServerConnectionException {
        Closeable end = streams.remove(cmd);
        // A stream whose thread has already failed is no longer in the map, so a lost stream is
        // reported here too.
        if (end == null) throw new LostServerConnectionException("Stream of " + cmd + " lost or not started");
        close(end);
    }

    @Override
    public void disconnect() {
        // Closing each end makes its thread's read or receive throw, which ends that thread.
        streams.values().forEach(RemoteServerProvider::close);
        streams.clear();
        close(socket);
    }
}
