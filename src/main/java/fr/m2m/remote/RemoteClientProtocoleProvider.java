package fr.m2m.remote;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This class allows you to instantiate the remote client.
 */
public class RemoteClientProtocoleProvider {
    
    /**
     * Returns the {@link IRemoteClientProvider} implementation.
     * @return the {@link IRemoteClientProvider} implementation
     */
    public static IRemoteClientProvider getRemoteClientProvider() {

        IRemoteClientProvider provider = null;

        ServiceLoader<IRemoteClientProvider> serviceLoader = ServiceLoader.load(IRemoteClientProvider.class);
        Iterator<IRemoteClientProvider> iterator = serviceLoader.iterator();

        // Only the first registered provider is used. With none, a message goes to stderr and null
        // is returned, so callers must check for null.
        if (iterator.hasNext()) {
            provider = iterator.next();
        } else {
            System.err.println("No IRemoteClientProvider service found; check classpath variable!");
        }

        return provider;
    }
    
}
