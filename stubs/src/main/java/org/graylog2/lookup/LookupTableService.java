// Stand-in for the host server's lookup table service: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.lookup.events.DataAdaptersDeleted;
import org.graylog2.lookup.events.DataAdaptersUpdated;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the stored lookup tables: a table's data adapter is made by the factory registered for its
 * config type (installLookupDataAdapter/installLookupDataAdapter2), started on first use and kept
 * until the adapter is updated or deleted. The host example has no caches.
 */
@Singleton
public class LookupTableService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(LookupTableService.class);

    private final DBLookupTableService dbTables;
    private final DBDataAdapterService dbAdapters;
    private final Injector injector;
    private final Map<String, LookupDataAdapter> runningAdapters = new ConcurrentHashMap<>();

    @Inject
    public LookupTableService(DBLookupTableService dbTables, DBDataAdapterService dbAdapters, Injector injector, ClusterEventBus clusterEventBus) {
        this.dbTables = dbTables;
        this.dbAdapters = dbAdapters;
        this.injector = injector;
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    public boolean hasTable(String name) {
        return dbTables.get(name).isPresent();
    }

    /** The stored table of that name; null when there is none. */
    public LookupTable getTable(String name) {
        return hasTable(name) ? new LookupTable(name, newBuilder().lookupTable(name).build()) : null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * This is empty in this stub, so adapters start lazily on their first use through adapterOf,
     * unlike the server's service, which starts the stored adapters, caches and tables when it
     * starts up.
     */
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
        runningAdapters.keySet().forEach(this::stopAdapter);
    }

    @Subscribe
    public void handleAdaptersUpdated(DataAdaptersUpdated updated) {
        updated.ids().forEach(this::stopAdapter);
    }

    @Subscribe
    public void handleAdaptersDeleted(DataAdaptersDeleted deleted) {
        deleted.ids().forEach(this::stopAdapter);
    }

    private void stopAdapter(String adapterId) {
        final LookupDataAdapter adapter = runningAdapters.remove(adapterId);
        if (adapter != null) {
            try {
                adapter.stop();
            } catch (Exception e) {
                LOG.warn("Couldn't stop data adapter <{}>", adapter.name(), e);
            }
        }
    }

    /** The running adapter of the table, made and started if needed; null when table or adapter are unknown or the adapter fails to start. */
    LookupDataAdapter adapterOf(String tableName) {
        final LookupTableDto table = dbTables.get(tableName).orElse(null);
        if (table == null) {
            return null;
        }
        return runningAdapters.computeIfAbsent(table.dataAdapterId(), adapterId -> {
            final DataAdapterDto dto = dbAdapters.get(adapterId).orElse(null);
            if (dto == null) {
                return null;
            }
            final LookupDataAdapter adapter = create(dto);
            if (adapter == null) {
                LOG.warn("No data adapter type <{}> is registered", dto.config().type());
                return null;
            }
            try {
                adapter.start();
                return adapter;
            } catch (Exception e) {
                LOG.warn("Couldn't start data adapter <{}>", dto.name(), e);
                return null;
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private LookupDataAdapter create(DataAdapterDto dto) {
        final Binding<Map<String, LookupDataAdapter.Factory>> factories =
                injector.getExistingBinding(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {}));
        if (factories != null && factories.getProvider().get().containsKey(dto.config().type())) {
            return factories.getProvider().get().get(dto.config().type()).create(dto.id(), dto.name(), dto.config());
        }
        final Binding<Map<String, LookupDataAdapter.Factory2>> factories2 =
                injector.getExistingBinding(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory2>>() {}));
        if (factories2 != null && factories2.getProvider().get().containsKey(dto.config().type())) {
            return factories2.getProvider().get().get(dto.config().type()).create(dto);
        }
        return null;
    }

    public static class Builder {
        private final LookupTableService service;
        private String lookupTableName;

        private Builder(LookupTableService service) {
            this.service = service;
        }

        public Builder lookupTable(String name) {
            this.lookupTableName = name;
            return this;
        }

        public Function build() {
            return new Function(service, lookupTableName);
        }
    }

    /** One lookup table as pipeline functions and plug-ins use it; an error result when the table can't run. */
    public static class Function {
        private final LookupTableService service;
        private final String lookupTableName;

        private Function(LookupTableService service, String lookupTableName) {
            this.service = service;
            this.lookupTableName = lookupTableName;
        }

        /** The table this function reads, or null when no such table is there. */
        public LookupTable getTable() {
            return service.getTable(lookupTableName);
        }

        public LookupResult lookup(Object key) {
            final LookupDataAdapter adapter = service.adapterOf(lookupTableName);
            return adapter == null ? LookupResult.withError() : adapter.get(key);
        }

        public LookupResult addStringList(Object key, List<String> values, boolean keepDuplicates) {
            final LookupDataAdapter adapter = service.adapterOf(lookupTableName);
            return adapter == null ? LookupResult.withError() : adapter.addStringList(key, values, keepDuplicates);
        }

        public LookupResult removeStringList(Object key, List<String> values) {
            final LookupDataAdapter adapter = service.adapterOf(lookupTableName);
            return adapter == null ? LookupResult.withError() : adapter.removeStringList(key, values);
        }

        /** Stores the value under the key and gives what the table then holds for it. */
        public LookupResult setValue(Object key, Object value) {
            final LookupDataAdapter adapter = service.adapterOf(lookupTableName);
            if (adapter == null) {
                return LookupResult.withError();
            }
            adapter.set(key, value);
            return adapter.get(key);
        }

        public void clearKey(Object key) {
            final LookupDataAdapter adapter = service.adapterOf(lookupTableName);
            if (adapter != null) {
                adapter.clearKey(key);
            }
        }
    }
}
