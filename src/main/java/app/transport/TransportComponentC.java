/*
 * Lets a component container produce an object: create passes the container to
 * TransportRegistrar.c and returns its result as is.
 */
package app.transport;

import components.ComponentContainer;
import components.ComponentFactory;

import com.google.firebase.datatransport.TransportRegistrar;

public final class TransportComponentC implements ComponentFactory
    {

    @Override
    public final Object create(ComponentContainer container)
        {
        return TransportRegistrar.c(container);
        }

    }
