/*
 * Jersey feature that collects the registered classes annotated with @Path and binds each one in
 * Jersey's injection to a factory that asks the Guice injector for an instance. Resource objects
 * therefore come from Guice rather than from Jersey's own construction.
 */
package org.zennoren.forwarder.rest;

import com.google.inject.Injector;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;

import java.util.List;

import org.glassfish.jersey.internal.inject.AbstractBinder;

/**
 * Lets Guice build the REST resources that Jersey finds, so that they get the forwarder's bindings
 * (health check registry, input service, ...).
 */
class GuiceResourcesFeature implements Feature {
    private final Injector injector;

    GuiceResourcesFeature(Injector injector) {
        this.injector = injector;
    }

    @Override
    public boolean configure(FeatureContext context) {
        // Only classes registered by type appear here; resources registered as instances are not
        // in getClasses and stay with Jersey.
        final List<Class<?>> resources = context.getConfiguration().getClasses().stream()
                .filter(type -> type.isAnnotationPresent(Path.class))
                .toList();
        context.register(new AbstractBinder() {
            @Override
            protected void configure() {
                resources.forEach(this::bindResource);
            }

            private <T> void bindResource(Class<T> resource) {
                bindFactory(() -> injector.getInstance(resource)).to(resource);
            }
        });
        return true;
    }
}
