/*
 * Opens a RemoteClient, whose constructor connects the ask socket at once, and rethrows a failure
 * to connect as UncheckedIOException, since connect declares no checked exception.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;

/**
 * Connects {@link RemoteClient}s to a {@link RemoteServerProvider}.
 */
public class RemoteClientProvider implements IRemoteClientProvider {

    @Override
    public IRemoteClient connect(InetAddress address, int port, boolean useStreamUDP) {
        try {
            return new RemoteClient(address, port, useStreamUDP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
