/*
 * Wires the asset feature into the server's Guice injector: permissions, audit event types, REST
 * resources, migrations, the asset history index pieces, pipeline functions, scheduler jobs,
 * services, an event processor and a quick-jump entry. Asset types, asset source backends, asset
 * import backends and scanner services all go through the same three-step helpers. Each helper
 * installs an assisted-inject factory, adds that factory to a string-keyed MapBinder, and
 * registers the matching details or config class as a Jackson subtype under the same string. As a
 * result, one type name found in stored JSON selects both the deserialized config class and the
 * factory that builds the object. Scanner upload entries go into a separate Multibinder set, and
 * all registration happens inside configure when the injector is built.
 */
package org.zennoren.plugins.securityapp.asset;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.migrations.V20230512151200_CreateAssetPriorities;
import org.zennoren.plugins.migrations.V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute;
import org.zennoren.plugins.migrations.V20240703070000_SetAssetCreationDate;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.asset.checkpointing.CrowdStrikeCheckpoint;
import org.zennoren.plugins.securityapp.asset.checkpointing.NessusCheckpoint;
import org.zennoren.plugins.securityapp.asset.checkpointing.QualysCheckpoint;
import org.zennoren.plugins.securityapp.asset.history.AssetIndexTemplateProvider;
import org.zennoren.plugins.securityapp.asset.history.DailyAssetSnapshotPeriodical;
import org.zennoren.plugins.securityapp.asset.history.filter.AssetHistoryIndexSetFilterFactory;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDetails;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.GroupAsset;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.processing.AddAssetCategories;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetLookup;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetUpdate;
import org.zennoren.plugins.securityapp.asset.processing.RemoveAssetCategories;
import org.zennoren.plugins.securityapp.asset.processing.SetAssociatedAssets;
import org.zennoren.plugins.securityapp.asset.processing.UserAssetLookup;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessor;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorConfig;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorParameters;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventStateService;
import org.zennoren.plugins.securityapp.asset.processor.AssetInvestigationEventHandler;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdConfig;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdState;
import org.zennoren.plugins.securityapp.asset.rest.AssetAuditEventTypes;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.asset.rest.AssetResource;
import org.zennoren.plugins.securityapp.asset.rest.CategoryResource;
import org.zennoren.plugins.securityapp.asset.rest.PriorityResource;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetJobSchedulingService;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSourceSyncJob;
import org.zennoren.plugins.securityapp.asset.scheduling.ScannerSyncJob;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphConnector;
import org.zennoren.plugins.securityapp.asset.sources.model.ADAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.ADMachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.ADUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPMachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.crowdstrike.CrowdStrikeAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.crowdstrike.CrowdStrikeMachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365MachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365UserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportBackendResource;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResource;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetSourceBackendResource;
import org.zennoren.plugins.securityapp.asset.vulnerability.NessusScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerUploadEntity;
import org.zennoren.plugins.securityapp.asset.vulnerability.crowdstrike.CrowdStrikeScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerConfig;
import org.zennoren.plugins.securityapp.asset.vulnerability.msdefender.DefenderScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.qualys.QualysScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScannersResource;
import org.zennoren.plugins.securityapp.asset.vulnerability.tenablecloud.TenableCloudScannerService;
import org.zennoren.plugins.securityapp.migrations.V20240716125600_AddAssetVulnerabilityType;
import org.zennoren.plugins.securityapp.migrations.V20240821143000_CopyAssetDnToSourceId;
import org.zennoren.plugins.securityapp.migrations.V20240823150000_SetNormalizedAssetRiskScore;
import org.zennoren.plugins.securityapp.migrations.V20250110174800_DropUniqueNameIndexForAssets;
import org.zennoren.plugins.securityapp.migrations.V20250617151500_AddAssetHistoryIndexSetsAndStreams;
import org.zennoren.plugins.securityapp.migrations.V20250709110000_CleanUpAssetLatitudeLongitude;
import org.zennoren.plugins.securityapp.migrations.V20251031173000_UpdateAssetHistoryIndexSetToNonDeletableScope;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.quickjump.QuickJumpProvider;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

/**
 * Extends ProcessorFunctionsModule so that configure can call the inherited add* and register*
 * helpers, such as addMessageProcessorFunction, alongside the type-registration helpers defined at
 * the bottom of this class.
 */
public class AssetModule extends ProcessorFunctionsModule {

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns a one-element immutable set holding a fresh AssetConfiguration, and builds a new
        // instance on every call.
        return Collections.singleton(new AssetConfiguration());
    }

    @Override
    protected void configure() {
        addPermissions(AssetPermissions.class);
        addAuditEventTypes(AssetAuditEventTypes.class);

        addRestResource(AssetResource.class);
        addRestResource(CategoryResource.class);
        addRestResource(PriorityResource.class);
        addRestResource(AssetSourceBackendResource.class);
        addRestResource(AssetImportBackendResource.class);
        addRestResource(AssetImportResource.class);
        addMigration(V20230512151200_CreateAssetPriorities.class);
        addMigration(V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute.class);
        addMigration(V20240703070000_SetAssetCreationDate.class);
        addMigration(V20240716125600_AddAssetVulnerabilityType.class);
        addMigration(V20240821143000_CopyAssetDnToSourceId.class);
        addMigration(V20240823150000_SetNormalizedAssetRiskScore.class);
        addMigration(V20250110174800_DropUniqueNameIndexForAssets.class);
        addMigration(V20250709110000_CleanUpAssetLatitudeLongitude.class);

        // Asset history setup: a migration for index sets and streams, a daily snapshot
        // periodical, an index template provider and an index-set filter factory that joins the
        // shared OpenIndexSetFilterFactory set.
        addMigration(V20250617151500_AddAssetHistoryIndexSetsAndStreams.class);
        addPeriodical(DailyAssetSnapshotPeriodical.class);
        // Contributes the entry "asset-history" to the map of IndexTemplateProvider bindings,
        // which other modules may also fill. Guice fails at injector creation if another module
        // binds the same key in this map without permitting duplicates.
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("asset-history")
                .to(AssetIndexTemplateProvider.class);
        Multibinder.newSetBinder(binder(), OpenIndexSetFilterFactory.class).addBinding().to(AssetHistoryIndexSetFilterFactory.class);
        addMigration(V20251031173000_UpdateAssetHistoryIndexSetToNonDeletableScope.class);

        // Each string is the name under which the function class is registered for pipeline rules,
        // so each name must differ from every other registered function name.
        addMessageProcessorFunction("set_associated_assets", SetAssociatedAssets.class);
        addMessageProcessorFunction("machine_asset_lookup", MachineAssetLookup.class);
        addMessageProcessorFunction("user_asset_lookup", UserAssetLookup.class);
        addMessageProcessorFunction("machine_asset_update", MachineAssetUpdate.class);
        addMessageProcessorFunction("add_asset_categories", AddAssetCategories.class);
        addMessageProcessorFunction("remove_asset_categories", RemoveAssetCategories.class);

        // asset types
        addAssetType("machine", MachineAsset.class, MachineAsset.Factory.class, MachineAsset.Details.class);
        addAssetType("user", UserAsset.class, UserAsset.Factory.class, UserAsset.Details.class);
        addAssetType("group", GroupAsset.class, GroupAsset.Factory.class, GroupAsset.Details.class);

        // asset source types
        addAssetSourceType("ldap", LDAPAssetSourceBackend.class, LDAPAssetSourceBackend.Factory.class, LDAPAssetSourceBackend.Config.class);
        addAssetSourceType("active-directory", ADAssetSourceBackend.class, ADAssetSourceBackend.Factory.class, ADAssetSourceBackend.Config.class);
        addAssetSourceType("ms365", MS365AssetSourceBackend.class, MS365AssetSourceBackend.Factory.class, MS365AssetSourceBackend.Config.class);
        // The name "crowdstrike" is also used for a scanner type further down. That scanner entry
        // goes into a different MapBinder with a different value type, so the two map entries do
        // not collide.
        addAssetSourceType("crowdstrike", CrowdStrikeAssetSourceBackend.class, CrowdStrikeAssetSourceBackend.Factory.class, CrowdStrikeAssetSourceBackend.Config.class);

        // asset import backends
        addAssetImportBackendType("ldap_user_asset", LDAPUserAssetImportBackend.class, LDAPUserAssetImportBackend.Factory.class, LDAPUserAssetImportBackend.Config.class);
        addAssetImportBackendType("ldap_machine_asset", LDAPMachineAssetImportBackend.class, LDAPMachineAssetImportBackend.Factory.class, LDAPMachineAssetImportBackend.Config.class);
        addAssetImportBackendType("ad_user_asset", ADUserAssetImportBackend.class, ADUserAssetImportBackend.Factory.class, ADUserAssetImportBackend.Config.class);
        addAssetImportBackendType("ad_machine_asset", ADMachineAssetImportBackend.class, ADMachineAssetImportBackend.Factory.class, ADMachineAssetImportBackend.Config.class);
        addAssetImportBackendType("ms365_user_asset", MS365UserAssetImportBackend.class, MS365UserAssetImportBackend.Factory.class, MS365UserAssetImportBackend.Config.class);
        addAssetImportBackendType("ms365_machine_asset", MS365MachineAssetImportBackend.class, MS365MachineAssetImportBackend.Factory.class, MS365MachineAssetImportBackend.Config.class);
        addAssetImportBackendType("crowdstrike_machine_asset", CrowdStrikeMachineAssetImportBackend.class, CrowdStrikeMachineAssetImportBackend.Factory.class, CrowdStrikeMachineAssetImportBackend.Config.class);

        // scanners resource
        addRestResource(ScannersResource.class);

        // nessus (scanner)
        addScanSourceType("nessus", NessusScannerService.class, NessusScannerService.Factory.class, NessusScannerService.Config.class);
        // Adds a fixed upload entry pairing this scanner type's name with an identifier string.
        // Only two of the scanner types registered here get such an entry.
        addScannerUpload(new ScannerUploadEntity("nessus", "000000000000000000000001"));
        // Registers a checkpoint class as a Jackson subtype. Only some scanner types register a
        // checkpoint subtype in this module.
        registerJacksonSubtype(NessusCheckpoint.class, "nessus_checkpoint");

        // ms defender (scanner)
        addScanSourceType("ms_defender", DefenderScannerService.class, DefenderScannerService.Factory.class, DefenderScannerService.Config.class);

        // qualys (scanner)
        addScanSourceType("qualys", QualysScannerService.class, QualysScannerService.Factory.class, QualysScannerService.Config.class);
        registerJacksonSubtype(QualysCheckpoint.class, "qualys_checkpoint");

        // crowdstrike (scanner)
        addScanSourceType("crowdstrike", CrowdStrikeScannerService.class, CrowdStrikeScannerService.Factory.class, CrowdStrikeScannerService.Config.class);
        registerJacksonSubtype(CrowdStrikeCheckpoint.class, "crowdstrike_checkpoint");

        // tenable cloud (scanner)
        addScanSourceType("tenable_cloud", TenableCloudScannerService.class, TenableCloudScannerService.Factory.class, TenableCloudScannerService.Config.class);
        addScannerUpload(new ScannerUploadEntity("tenable_cloud", "000000000000000000000003"));

        // scheduler jobs
        addSchedulerJob("vulnerability-scanner-sync-v1", ScannerSyncJob.class, ScannerSyncJob.Factory.class, ScannerSyncJob.Config.class);
        addSchedulerJob("asset-source-sync-v1", AssetSourceSyncJob.class, AssetSourceSyncJob.Factory.class, AssetSourceSyncJob.Config.class);
        // Built without implement(), so the generated factory returns the concrete type declared
        // by AssetJobSchedulingService.Factory itself.
        install(new FactoryModuleBuilder().build(AssetJobSchedulingService.Factory.class));

        // Each service joins the set returned by serviceBinder. asEagerSingleton creates exactly
        // one instance when the injector is built, rather than on first use.
        serviceBinder().addBinding().to(AssetEventRiskScoreHandler.class).asEagerSingleton();
        serviceBinder().addBinding().to(AssetInvestigationEventHandler.class).asEagerSingleton();

        // One MSGraphConnector instance is shared by every injection point in this injector.
        bind(MSGraphConnector.class).in(Scopes.SINGLETON);

        // Registers the event processor type "asset-v1" with its factory, its config class and the
        // class for its parameters.
        addEventProcessor("asset-v1",
                AssetEventProcessor.class,
                AssetEventProcessor.Factory.class,
                AssetEventProcessorConfig.class,
                AssetEventProcessorParameters.class);

        // Config and state classes for the risk score threshold, made deserializable by their type
        // names.
        registerJacksonSubtype(RiskScoreThresholdConfig.class, "risk_score_threshold");
        registerJacksonSubtype(RiskScoreThresholdState.class, "risk_score_threshold_state");
        serviceBinder().addBinding().to(AssetEventStateService.class).asEagerSingleton();

        // Passes the type name "asset", the AssetDto class and the field names "name" and
        // "details" to the quick-jump provider.
        addQuickJumpProvider(QuickJumpProvider.create("asset", AssetDto.class, List.of("name", "details")));
    }

    /**
     * Installs an assisted-inject module in which every factory method returning Asset builds
     * assetClass, with the remaining constructor arguments supplied by Guice. It then binds name
     * to that factory in the Asset.Factory map and registers detailsClass under the same name.
     * Because of this, lookups by name in the injected map and deserialization of details JSON use
     * the same key.
     */
    protected void addAssetType(final String name,
                                final Class<? extends Asset> assetClass,
                                final Class<? extends Asset.Factory> factoryClass,
                                final Class<? extends AssetDetails> detailsClass) {
        install(new FactoryModuleBuilder()
                .implement(Asset.class, assetClass)
                .build(factoryClass));
        assetBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(detailsClass, name);
    }

    /**
     * Calling newMapBinder again with the same key and value types returns a binder over the same
     * map, so each call adds to the map rather than replacing it. Duplicate keys are rejected when
     * the injector is created.
     */
    protected MapBinder<String, Asset.Factory> assetBinder() {
        return MapBinder.newMapBinder(binder(), String.class, Asset.Factory.class);
    }

    /**
     * Follows the same pattern as addAssetType, but the factory is generic over the backend type,
     * so the map key must use the wildcard type built in assetSourceBinder.
     */
    protected void addAssetSourceType(final String name,
                                      final Class<? extends AssetSourceBackend> assetSourceClass,
                                      final Class<? extends AssetSourceBackend.Factory<? extends AssetSourceBackend>> factoryClass,
                                      final Class<? extends AssetSourceBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(AssetSourceBackend.class, assetSourceClass)
                .build(factoryClass));
        assetSourceBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * The anonymous TypeLiteral subclass captures the generic type AssetSourceBackend.Factory<?
     * extends AssetSourceBackend>, which a plain Class cannot express. Consumers must declare
     * exactly Map<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> to receive
     * this map.
     */
    protected MapBinder<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> assetSourceBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<AssetSourceBackend.Factory<? extends AssetSourceBackend>>() {
                });
    }

    /**
     * The parameter named factoryBinder is the factory interface class. It is used both as the
     * assisted-inject factory to build and as the map binding target.
     */
    protected void addAssetImportBackendType(final String name,
                                             final Class<? extends AssetImportBackend> backendClass,
                                             final Class<? extends AssetImportBackend.Factory<? extends AssetImportBackend>> factoryBinder,
                                             final Class<? extends AssetImportBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(AssetImportBackend.class, backendClass)
                .build(factoryBinder));
        assetImportBackendBinder().addBinding(name).to(factoryBinder);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Private, unlike assetSourceBinder, so subclasses can add entries only through
     * addAssetImportBackendType.
     */
    private MapBinder<String, AssetImportBackend.Factory<? extends AssetImportBackend>> assetImportBackendBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<AssetImportBackend.Factory<? extends AssetImportBackend>>() {
                });
    }

    /**
     * The same three steps as the other helpers, applied to scanner services. The config class is
     * registered as the Jackson subtype named after the scanner type.
     */
    protected void addScanSourceType(final String name,
                                      final Class<? extends ScannerService> backendClass,
                                      final Class<? extends ScannerService.Factory<? extends ScannerService>> factoryBinder,
                                      final Class<? extends ScannerConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(ScannerService.class, backendClass)
                .build(factoryBinder));
        scannerConfigServiceBinder().addBinding(name).to(factoryBinder);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Uses a wildcard TypeLiteral for the same reason as assetSourceBinder, so injection points
     * must match this generic map type exactly.
     */
    private MapBinder<String, ScannerService.Factory<? extends ScannerService>> scannerConfigServiceBinder() {
        return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class),
                new TypeLiteral<ScannerService.Factory<? extends ScannerService>>() {
                });
    }

    protected void addScannerUpload(final ScannerUploadEntity upload) {
        // toInstance binds the given object itself, so the set holds the very ScannerUploadEntity
        // passed in here.
        ScannerUploadBinder().addBinding().toInstance(upload);
    }

    protected Multibinder<ScannerUploadEntity> ScannerUploadBinder() {
        // Returns a set binder that merges with every other contribution to the
        // ScannerUploadEntity set, because each newSetBinder call for that type targets the same
        // set.
        return Multibinder.newSetBinder(binder(), ScannerUploadEntity.class);
    }
}
