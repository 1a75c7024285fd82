/*
 * Registers the data tiering plugin's Guice bindings: its config bean, audit event types, a
 * snapshot adapter chosen per search version, the rollover factories, the hot/warm orchestrator
 * and the JSON subtypes for repository requests. The warm tier repository REST resource is added
 * only when the checker passed to the constructor reports data tiering as enabled at the moment
 * configure runs.
 */
package org.zennoren.plugins.datatiering;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Set;

import org.zennoren.plugins.datatiering.auditlog.DataTieringAuditEventTypes;
import org.zennoren.plugins.datatiering.binding.SnapshotsAdapterProvider;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringOrchestrator;
import org.zennoren.plugins.datatiering.repository.rest.FsRepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.S3RepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.WarmTierRepositoryResource;
import org.zennoren.plugins.datatiering.rollover.Rollover;
import org.zennoren.plugins.datatiering.rollover.RolloverJob;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.datatiering.DataTieringOrchestrator;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;

public class EnterpriseModuleDataTiering extends PluginModule {

    private final DataTieringChecker dataTieringChecker;

    public EnterpriseModuleDataTiering(DataTieringChecker dataTieringChecker) {
        this.dataTieringChecker = dataTieringChecker;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new DataTierConfiguration());
    }

    @Override
    protected void configure() {
        addAuditEventTypes(DataTieringAuditEventTypes.class);
        if (dataTieringChecker.isEnabled()) {
            addRestResource(WarmTierRepositoryResource.class);
        }
        // Declares the version-keyed map even though no entries are added here, so anything
        // injecting Map<SearchVersion, SnapshotsAdapter> bindings still gets a map, empty if no
        // version-specific adapter is bound elsewhere.
        MapBinder.newMapBinder(binder(), SearchVersion.class, SnapshotsAdapter.class);
        bind(SnapshotsAdapter.class).toProvider(SnapshotsAdapterProvider.class);
        // Created when the injector starts rather than on first use.
        bind(SnapshotsEventListener.class).asEagerSingleton();
        install(new FactoryModuleBuilder().build(Rollover.Factory.class));
        install(new FactoryModuleBuilder().build(RolloverJob.Factory.class));

        // setBinding makes the hot/warm orchestrator the value of the optional
        // DataTieringOrchestrator binding, replacing any default set for it.
        OptionalBinder.newOptionalBinder(binder(), DataTieringOrchestrator.class)
                .setBinding().to(HotWarmDataTieringOrchestrator.class);

        registerJacksonSubtype(HotWarmDataTieringConfig.class, HotWarmDataTieringConfig.TYPE);

        // These strings are the type ids by which a serialized repository request selects the
        // filesystem or S3 request class.
        registerJacksonSubtype(FsRepositoryRequest.class, "fs");
        registerJacksonSubtype(S3RepositoryRequest.class, "s3");
    }
}
