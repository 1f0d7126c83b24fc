package fr.m2m.remote;

import java.io.*;
import java.net.*;
import java.nio.*;

/**
 * Server side of the protocol. A message is its kind, the command's id and settings: {@link #ASK}, answered on its
 * connection, or the stream of that command on the connection, the kind being the UDP port for its frames, 0 for TCP.
 */
public class RemoteServerProvider implements IRemoteServerProvider {

    /**
     * -1 is neither a port nor 0, so an ask can never be taken for a stream.
     */
    static final int ASK = -1;
    /** The largest message, as the largest UDP frame. */
    static final int MAX_LENGTH = 65536;

    @Override
    public void listen(int port, Handler handler) throws IOException {
        // Binding happens before returning, so a taken port throws from listen. Accepting goes on
        // in the background.
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, handler)).start();
                }
            } catch (IOException e) {
                // A failed accept stops taking clients. Threads already serving clients keep
                // running.
                close(server);
            }
        }).start();
    }

    private static void serve(Socket socket, Handler handler) {
        try {
            DataInputStream in = input(socket);
            DataOutputStream out = output(socket);
            // A connection carries asks until its first stream message. After that it serves that
            // stream alone and is closed.
            while (true) {
                int kind = in.readInt();
                Command cmd = new Command(in.readInt(), read(in));
                if (kind == ASK) {
                    write(out, handler.ask(cmd));
                    continue;
                }
                // Frames go to the port named by kind, at the address the connection came from.
                InetSocketAddress client = new InetSocketAddress(socket.getInetAddress(), kind);
                // A null resource is allowed here. The UDP socket is closed once handler.stream
                // returns.
                try (DatagramSocket udp = kind == 0 ? null : new DatagramSocket()) {
                    // the client ends the stream by closing the connection
                    new Thread(() -> {
                        try {
                            while (in.read() >= 0);
                        } catch (IOException e) {
                        }
                        // The client sends nothing after a stream message, so reaching end of
                        // input or an error means it ended the stream. Closing makes the next send
                        // throw.
                        close(socket);
                    }).start();
                    handler.stream(cmd, data -> {
                        try {
                            // Over UDP a send does not fail when the client is gone, so this check
                            // is what ends such a stream.
                            if (socket.isClosed()) throw new IOException("Stream ended by the client");
                            if (udp == null) {
                                write(out, data);
                            } else {
                                byte[] bytes = bytes(data);
                                udp.send(new DatagramPacket(bytes, bytes.length, client));
                            }
                        } catch (IOException e) {
                            throw new LostClientConnectionException(e.getMessage());
                        }
                    });
                }
                // Returns after one stream, and finally closes the connection. The client opens a
                // new connection for each stream.
                return;
            }
        } catch (IOException e) {
            // the client is gone
        } finally {
            close(socket);
        }
    }

    static DataInputStream input(Socket socket) throws IOException {
        return new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    static DataOutputStream output(Socket socket) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    static byte[] bytes(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        // Reads through a duplicate, so the caller's buffer keeps its position. Only the remaining
        // bytes are taken.
        data.duplicate().get(bytes);
        return bytes;
    }

    /** Writes the length and the bytes of data, and flushes. */
    static void write(DataOutputStream out, ByteBuffer data) throws IOException {
        // The length prefix is big-endian, as DataOutputStream writes it. The payload bytes go out
        // as they are.
        out.writeInt(data.remaining());
        out.write(bytes(data));
        out.flush();
    }

    /** Reads what {@link #write} wrote, at most {@link #MAX_LENGTH} bytes, in a little-endian buffer. */
    static ByteBuffer read(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checked before allocating, so a corrupt prefix cannot allocate a huge array. A length of
        // 65536 passes; 65537 or -1 throws.
        if (length < 0 || length > MAX_LENGTH) throw new IOException("Bad length: " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // Little-endian only sets how the reader decodes the payload; the bytes themselves are
        // unchanged.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void close(Closeable closeable) {
        try {
            // Errors on close are ignored, since the resource is being dropped anyway.
            closeable.close();
        } catch (IOException e) {
        }
    }
}
