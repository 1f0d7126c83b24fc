package fr.m2m.remote;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This class allows you to instantiate the remote server.
 */
public class RemoteServerProtocoleProvider {

    /**
     * Returns the {@link IRemoteServerProvider} implementation.
     * @return the {@link IRemoteServerProvider} implementation
     */
    public static IRemoteServerProvider getRemoteServerProvider() {

        IRemoteServerProvider provider = null;

        ServiceLoader<IRemoteServerProvider> serviceLoader = ServiceLoader.load(IRemoteServerProvider.class);
        Iterator<IRemoteServerProvider> iterator = serviceLoader.iterator();

        // Walks every registered provider and keeps the last one. Returns null silently when none
        // is registered.
        while (iterator.hasNext()) {
            provider = iterator.next();
        }

        return provider;
    }

}
