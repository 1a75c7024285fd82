/*
 * Wires the archive plugin into the host's Guice injector: configure() registers REST resources,
 * permissions, audit events, a periodical, migrations, a scheduler job and job resource handlers,
 * and binds the storage backends by type key. Each backend takes three registrations that must
 * stay in step: an assisted-inject factory, an entry in the String-keyed factory map, and a
 * settings validator in the validator set. The two constructor arguments decide part of what gets
 * bound. The Elasticsearch configuration can drop the archive retention strategy, and a cloud
 * configuration leaves out the filesystem backend entirely. getConfigBeans supplies the beans that
 * hold the plugin's own settings.
 */
package org.zennoren.plugins.archive;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

import org.zennoren.plugins.archive.audit.ArchiveAuditEventTypes;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.azure.ArchiveAzureConfiguration;
import org.zennoren.plugins.archive.backends.azure.AzureBackend;
import org.zennoren.plugins.archive.backends.azure.AzureBackendSettingsValidator;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsValidator;
import org.zennoren.plugins.archive.backends.gcs.ArchiveGcsConfiguration;
import org.zennoren.plugins.archive.backends.gcs.GcsBackend;
import org.zennoren.plugins.archive.backends.gcs.GcsBackendSettingsValidator;
import org.zennoren.plugins.archive.backends.s3.S3Backend;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsValidator;
import org.zennoren.plugins.archive.capabilities.ArchiveRestoreSchedulerCapabilities;
import org.zennoren.plugins.archive.deletion.ArchiveDeletionPeriodical;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetService;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.indexer.RestoreIndexTemplateProvider;
import org.zennoren.plugins.archive.indexer.retention.strategies.ArchiveRetentionStrategy;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;
import org.zennoren.plugins.archive.job.ArchiveCreateSystemJob;
import org.zennoren.plugins.archive.job.ArchiveExecutionJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchivingJobResourceHandler;
import org.zennoren.plugins.archive.job.BuildCatalogJob;
import org.zennoren.plugins.archive.job.BuildCatalogSystemJob;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.MongoArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataLoader;
import org.zennoren.plugins.archive.migrations.V20170101000000_CreateDefaultConfig;
import org.zennoren.plugins.archive.migrations.V20170310153300_MoveArchivePathToBackend;
import org.zennoren.plugins.archive.migrations.V20170328140000_CreateArchiveRoles;
import org.zennoren.plugins.archive.migrations.V20220530173616_CreateArchiveJobDefinition;
import org.zennoren.plugins.archive.migrations.V20251103140000_AddArchiveIndexSet;
import org.zennoren.plugins.archive.rest.ArchiveBackendsResource;
import org.zennoren.plugins.archive.rest.ArchiveConfigResource;
import org.zennoren.plugins.archive.rest.ArchiveIndexSetResource;
import org.zennoren.plugins.archive.rest.ArchiveRestPermissions;
import org.zennoren.plugins.archive.rest.ArchivesResource;
import org.zennoren.plugins.archive.rest.ClusterArchivesResource;
import org.zennoren.plugins.archive.rest.s3.S3Resource;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.indexer.indexset.basic.ExtendedBasicIndexSets;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class ArchivePluginModule extends PluginModule {

    /**
     * Read only in configure, to check whether the archive retention strategy has been disabled.
     */
    private final ElasticsearchConfiguration elasticsearchConfiguration;
    /**
     * Read only in configure; when isCloud() is true the filesystem backend is not bound.
     */
    private final Configuration configuration;

    public ArchivePluginModule(ElasticsearchConfiguration elasticsearchConfiguration, Configuration configuration) {
        this.elasticsearchConfiguration = elasticsearchConfiguration;
        this.configuration = configuration;
    }

    /**
     * Returns all configuration beans required by this plugin.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(
                new ArchiveSystemConfiguration(),
                new ArchiveGcsConfiguration(),
                new ArchiveAzureConfiguration()
        );
    }

    @Override
    protected void configure() {
        bind(IndexTools.class);
        // Bound as a singleton, so every injection point shares one provider; IndexTools above
        // gets no scope here, so its scoping comes from the class itself.
        bind(ArchiveObjectMapperProvider.class).in(Scopes.SINGLETON);

        // Guice assisted injection generates an implementation of each Factory interface: callers
        // pass the per-call arguments and Guice injects the rest.
        install(new FactoryModuleBuilder().build(ArchiveCreateSystemJob.Factory.class));
        install(new FactoryModuleBuilder().build(ArchiveCreateJob.Factory.class));
        install(new FactoryModuleBuilder().build(ArchiveRestoreJob.Factory.class));
        install(new FactoryModuleBuilder().build(JsonMetadataLoader.Factory.class));
        install(new FactoryModuleBuilder().build(BuildCatalogJob.Factory.class));
        install(new FactoryModuleBuilder().build(BuildCatalogSystemJob.Factory.class));
        install(new FactoryModuleBuilder().build(OutputTemplate.Factory.class));

        // Matched against the literal "archive"; listing it among the disabled retention
        // strategies leaves the strategy unregistered.
        if (!elasticsearchConfiguration.getDisabledRetentionStrategies().contains("archive")) {
            addRetentionStrategy(ArchiveRetentionStrategy.class);
        }

        addRestResource(ArchiveConfigResource.class);
        addRestResource(ArchiveBackendsResource.class);
        addRestResource(S3Resource.class);
        addRestResource(ArchivesResource.class);
        addRestResource(ArchiveIndexSetResource.class);
        addRestResource(ClusterArchivesResource.class);

        addPermissions(ArchiveRestPermissions.class);
        addAuditEventTypes(ArchiveAuditEventTypes.class);
        addPeriodical(ArchiveDeletionPeriodical.class);

        addMigration(V20251103140000_AddArchiveIndexSet.class);
        addMigration(V20170101000000_CreateDefaultConfig.class);
        addMigration(V20170310153300_MoveArchivePathToBackend.class);
        addMigration(V20170328140000_CreateArchiveRoles.class);
        addMigration(V20220530173616_CreateArchiveJobDefinition.class);

        // Eager singleton: the Mongo-backed service is built when the injector is created, and
        // every ArchiveMetadataService injection receives that one instance.
        bind(ArchiveMetadataService.class).to(MongoArchiveMetadataService.class).asEagerSingleton();

        // Validators collect into one injected Set; the filesystem validator joins it further
        // down, and only outside cloud.
        final Multibinder<BackendSettingsValidator> validatorBinder = Multibinder.newSetBinder(binder(), BackendSettingsValidator.class);
        validatorBinder.addBinding().to(S3BackendSettingsValidator.class);
        validatorBinder.addBinding().to(GcsBackendSettingsValidator.class);
        validatorBinder.addBinding().to(AzureBackendSettingsValidator.class);

        install(new FactoryModuleBuilder().build(S3Backend.Factory.class));
        install(new FactoryModuleBuilder().build(GcsBackend.Factory.class));
        install(new FactoryModuleBuilder().build(AzureBackend.Factory.class));

        // Code injecting Map<String, ArchiveBackend.Factory<?>> picks a backend factory by these
        // keys. Guice rejects a duplicate key when the injector is built, because this binder does
        // not permit duplicates. "fs-1" is added below only outside cloud.
        MapBinder<String, ArchiveBackend.Factory<?>> archiveBackendFactoryMapBinder = MapBinder.newMapBinder(
                binder(), new TypeLiteral<String>() {}, new TypeLiteral<ArchiveBackend.Factory<?>>() {}
                );
        archiveBackendFactoryMapBinder.addBinding("s3-1").to(S3Backend.Factory.class);
        archiveBackendFactoryMapBinder.addBinding("gcs-1").to(GcsBackend.Factory.class);
        archiveBackendFactoryMapBinder.addBinding("abs-1").to(AzureBackend.Factory.class);
        addSchedulerCapabilities(ArchiveRestoreSchedulerCapabilities.class);

        // All four job types share one resource handler class: the archive execution job and the
        // three data lake jobs.
        addJobResourceHandler(ArchiveExecutionJob.TYPE_NAME, ArchivingJobResourceHandler.class);

        addJobResourceHandler(DataLakeRetrievalJob.TYPE_NAME, ArchivingJobResourceHandler.class);
        addJobResourceHandler(DataLakeDeletionJob.TYPE_NAME, ArchivingJobResourceHandler.class);
        addJobResourceHandler(DataLakeOptimizeJob.TYPE_NAME, ArchivingJobResourceHandler.class);

        // Registers the execution job's type name together with its job class, assisted factory,
        // and config and data classes.
        addSchedulerJob(
                ArchiveExecutionJob.TYPE_NAME,
                ArchiveExecutionJob.class,
                ArchiveExecutionJob.Factory.class,
                ArchiveExecutionJob.Config.class,
                ArchiveExecutionJob.Data.class
        );

        // Keeps the filesystem factory, its "fs-1" map entry and its validator together. Cloud
        // setups get none of them, so "fs-1" cannot be resolved there.
        if (!configuration.isCloud()) {
            install(new FactoryModuleBuilder().build(FSBackend.Factory.class));
            archiveBackendFactoryMapBinder.addBinding("fs-1").to(FSBackend.Factory.class);
            validatorBinder.addBinding().to(FSBackendSettingsValidator.class);
        }

        // Contributes one entry to the String-keyed IndexTemplateProvider map; the restore
        // template is found under RESTORE_TEMPLATE_TYPE.
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding(RestoreIndexTemplateProvider.RESTORE_TEMPLATE_TYPE)
                .to(RestoreIndexTemplateProvider.class);

        // Adds ArchiveIndexSetService to the set of ExtendedBasicIndexSets built up through this
        // multibinder.
        Multibinder.newSetBinder(binder(), ExtendedBasicIndexSets.class)
                .addBinding().to(ArchiveIndexSetService.class);
    }
}
