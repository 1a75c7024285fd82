// Stand-in for the host server's lookup data adapter: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import org.joda.time.Duration;

import java.util.List;
import java.util.Optional;

/**
 * A source of lookup values. The host starts it, refreshes it every refreshInterval() (none when
 * zero), asks it for keys through get() and stops it; a failed start leaves it in error.
 */
public abstract class LookupDataAdapter {
    private final String id;
    private final String name;
    private final LookupDataAdapterConfiguration config;
    private volatile Throwable error;
    private volatile boolean running;

    protected LookupDataAdapter(String id, String name, LookupDataAdapterConfiguration config, MetricRegistry metricRegistry) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public LookupDataAdapterConfiguration getConfig() {
        return config;
    }

    /** Starts the adapter; its failure is kept as its error and thrown. */
    public void start() throws Exception {
        try {
            doStart();
            running = true;
            clearError();
        } catch (Exception e) {
            setError(e);
            throw e;
        }
    }

    public void stop() throws Exception {
        running = false;
        doStop();
    }

    public boolean isRunning() {
        return running;
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    public abstract Duration refreshInterval();

    public void refresh(LookupCachePurge cachePurge) {
        try {
            doRefresh(cachePurge);
        } catch (Exception e) {
            setError(e);
        }
    }

    protected abstract void doRefresh(LookupCachePurge cachePurge) throws Exception;

    /** The value for the key; an error result while the adapter is not running. */
    public LookupResult get(Object key) {
        if (!running) {
            return LookupResult.withError();
        }
        return doGet(key);
    }

    protected abstract LookupResult doGet(Object key);

    public abstract void set(Object key, Object value);

    /** Adds the values to the string list of the key; an error result for adapters that cannot be written to. */
    public LookupResult addStringList(Object key, List<String> values, boolean keepDuplicates) {
        return LookupResult.withError();
    }

    /** Removes the values from the string list of the key; an error result for adapters that cannot be written to. */
    public LookupResult removeStringList(Object key, List<String> values) {
        return LookupResult.withError();
    }

    /** Removes the key; adapters that cannot be written to keep it. */
    public void clearKey(Object key) {
    }

    public Optional<Throwable> getError() {
        return Optional.ofNullable(error);
    }

    protected void setError(Throwable throwable) {
        this.error = throwable;
    }

    protected void clearError() {
        this.error = null;
    }

    public interface Factory<T extends LookupDataAdapter> {
        T create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration configuration);

        Descriptor getDescriptor();
    }

    /** The factory form for adapters that are made from their whole stored data adapter. */
    public interface Factory2<T extends LookupDataAdapter> {
        T create(@Assisted("dto") org.graylog2.lookup.dto.DataAdapterDto dto);

        Descriptor getDescriptor();
    }

    /** The type name of an adapter, its configuration class and the configuration a new adapter starts with. */
    public abstract static class Descriptor<C extends LookupDataAdapterConfiguration> {
        private final String type;
        private final Class<C> configClass;

        public Descriptor(String type, Class<C> configClass) {
            this.type = type;
            this.configClass = configClass;
        }

        public String getType() {
            return type;
        }

        public Class<C> getConfigClass() {
            return configClass;
        }

        public abstract C defaultConfiguration();
    }
}
