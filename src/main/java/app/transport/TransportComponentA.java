/*
 * Lets a component container produce an object: create hands the container to TransportRegistrar.a
 * and returns its result unchanged.
 */
package app.transport;

import components.ComponentContainer;
import components.ComponentFactory;

import com.google.firebase.datatransport.TransportRegistrar;

public final class TransportComponentA implements ComponentFactory
    {

    @Override
    public final Object create(ComponentContainer container)
        {
        return TransportRegistrar.a(container);
        }

    }
