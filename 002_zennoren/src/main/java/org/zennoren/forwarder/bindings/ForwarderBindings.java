/*
 * Guice module that binds the configuration object and each setting it exposes under a named key,
 * singleton metric, health-check and REST service objects, and one shared ObjectMapper, and
 * provides the event bus and a MongoConnection. Settings come from two reflective passes over the
 * configuration: first public getters marked NamedBindingOverride, then Parameter fields of the
 * class and its superclasses. A shared name set makes the first binding for a name win. Each
 * setting is bound to a provider, so its value is read from the configuration when Guice asks for
 * it. close releases the connection only if the provider has created it.
 */
package org.zennoren.forwarder.bindings;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.Parameter;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.graylog2.bindings.NamedBindingOverride;
import org.graylog2.database.MongoConnection;
import org.zennoren.forwarder.config.ForwarderConfiguration;
import org.zennoren.forwarder.config.ForwarderEventBusProvider;
import org.zennoren.forwarder.rest.RestApiService;

/**
 * The forwarder program's bindings: each setting under its name (a getter marked
 * {@link NamedBindingOverride} in place of the raw value), the event bus, metrics and health checks,
 * and the REST API service.
 */
public class ForwarderBindings extends AbstractModule implements AutoCloseable {
    private final ForwarderConfiguration configuration;
    /**
     * Set only when Guice calls mongoConnection and null until then, which is why close checks it.
     */
    private MongoConnection mongoConnection;

    public ForwarderBindings(ForwarderConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        bind(ForwarderConfiguration.class).toInstance(configuration);
        bindSettings();
        bind(MetricRegistry.class).in(Singleton.class);
        bind(HealthCheckRegistry.class).in(Singleton.class);
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
        bind(RestApiService.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    EventBus eventBus(ForwarderEventBusProvider provider) {
        return provider.get();
    }

    /** The forwarder keeps the inputs it runs in an in-process store that the input service reads. */
    @Provides
    @Singleton
    synchronized MongoConnection mongoConnection() {
        mongoConnection = new MongoConnection(null);
        return mongoConnection;
    }

    @Override
    public synchronized void close() {
        if (mongoConnection != null) {
            mongoConnection.close();
        }
    }

    private void bindSettings() {
        final Set<String> overridden = new HashSet<>();
        // Getters are scanned first so their names enter overridden before any field is seen;
        // getMethods returns only public methods, inherited ones included.
        for (Method method : ForwarderConfiguration.class.getMethods()) {
            final NamedBindingOverride override = method.getAnnotation(NamedBindingOverride.class);
            if (override != null) {
                overridden.add(override.value());
                bindSetting(override.value(), method.getGenericReturnType(), () -> invoke(method));
            }
        }
        // Walks from ForwarderConfiguration up to Object, so Parameter fields declared in
        // superclasses are bound too.
        for (Class<?> type = ForwarderConfiguration.class; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                final Parameter parameter = field.getAnnotation(Parameter.class);
                // add returns false for a name already taken, so a field that shares its name with
                // an override, or a superclass field that repeats a subclass name, is skipped;
                // Guice would reject a second binding for the same key.
                if (parameter != null && overridden.add(parameter.value())) {
                    // Lets read reach non-public fields; without it field.get throws
                    // IllegalAccessException on a private field.
                    field.setAccessible(true);
                    bindSetting(parameter.value(), field.getGenericType(), () -> read(field));
                }
            }
        }
    }

    /** A setting left unset is bound as null, for injection points that take it @Nullable. */
    @SuppressWarnings("unchecked")
    private <T> void bindSetting(String name, Type type, com.google.inject.Provider<Object> value) {
        // The key uses the declared generic type, so a List<String> setting is injected as a named
        // List<String> rather than a raw List; the unchecked casts only satisfy the compiler.
        bind((Key<T>) Key.get(type, Names.named(name))).toProvider((com.google.inject.Provider<T>) value);
    }

    private Object invoke(Method method) {
        try {
            return method.invoke(configuration);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read setting from " + method, e);
        }
    }

    private Object read(Field field) {
        try {
            return field.get(configuration);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to read setting " + field.getName(), e);
        }
    }
}
