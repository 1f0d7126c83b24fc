package fr.m2m.remote;

import java.net.InetAddress;

/**
 * Connects clients to a remote server.
 */
public interface IRemoteClientProvider {

    /**
     * Connects to the server at address:port; streams come as UDP datagrams when useStreamUDP is true, else over TCP.
     */
    IRemoteClient connect(InetAddress address, int port, boolean useStreamUDP);
}
