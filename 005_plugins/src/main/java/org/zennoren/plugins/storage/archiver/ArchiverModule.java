/*
 * Wires the archiver process together with Guice. It registers the service manager eagerly and
 * adds the Kafka consumer to the set of services that the manager starts and stops. It points the
 * shared Iceberg configuration and catalog interfaces at archiver-specific implementations, and
 * gives the process a node id of its own.
 */
package org.zennoren.plugins.storage.archiver;

import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import org.zennoren.plugins.storage.archiver.iceberg.ArchiverIcebergConfiguration;
import org.zennoren.plugins.storage.archiver.iceberg.ArchiverMongoDBCatalogProvider;
import org.zennoren.plugins.storage.archiver.kafka.ArchiverKafkaConsumer;
import org.zennoren.plugins.storage.common.iceberg.EnabledIcebergCatalog;
import org.zennoren.plugins.storage.common.iceberg.IcebergCatalog;
import org.zennoren.plugins.storage.common.iceberg.IcebergConfiguration;
import org.zennoren.plugins.storage.common.iceberg.IcebergS3Module;
import org.zennoren.plugins.storage.common.iceberg.MongoDBCatalog;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.plugin.system.SimpleNodeId;
import org.graylog2.shared.bindings.providers.ServiceManagerProvider;
import org.graylog2.shared.utilities.StringUtils;

public class ArchiverModule extends AbstractModule {
    @Override
    protected void configure() {
        // Services
        bind(ServiceManager.class).toProvider(ServiceManagerProvider.class).asEagerSingleton();
        // The multibinder collects every bound Service into a set, and the service manager runs
        // that set; here the Kafka consumer is its only member.
        Multibinder<Service> serviceBinder = Multibinder.newSetBinder(binder(), Service.class);
        serviceBinder.addBinding().to(ArchiverKafkaConsumer.class);

        // Configuration
        bind(IcebergConfiguration.class).to(ArchiverIcebergConfiguration.class);

        // Catalog
        install(new IcebergS3Module());
        // Both catalogs are singletons, so every class that asks for the enabled catalog shares
        // one MongoDB-backed catalog instance.
        bind(MongoDBCatalog.class).toProvider(ArchiverMongoDBCatalogProvider.class).in(Scopes.SINGLETON);
        bind(IcebergCatalog.class).to(EnabledIcebergCatalog.class).in(Scopes.SINGLETON);

        // The id is "archiver-" plus a freshly generated server id, and it is built each time this
        // module is configured.
        bind(NodeId.class).toInstance(new SimpleNodeId(StringUtils.f("archiver-%s", Tools.generateServerId())));
    }
}
