/*
 * Entry point of the enterprise plugin. Its fields are filled by injection, including four
 * booleans whose names match the parameter keys of EnterprisePluginBootstrapConfig. modules() then
 * builds the fixed list of plugin modules, passing the shared Configuration, FeatureFlags and
 * flags into the modules that need them. preflightCheckModules supplies the report binary check,
 * which is switched by its own flag. Both methods read injected fields, so they are meant to be
 * called only after injection; before that, the object fields are null and the booleans false.
 */
package org.zennoren.plugins.enterprise;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.Collections;

import org.zennoren.plugins.aiservice.AIServiceModule;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.assistant.AssistantModule;
import org.zennoren.plugins.auditlog.AuditLogPluginModule;
import org.zennoren.plugins.collections.CollectionsModule;
import org.zennoren.plugins.common.metrics.MetricsModule;
import org.zennoren.plugins.contentpacks.ContentPacksEnterpriseModule;
import org.zennoren.plugins.contentstream.ContentStreamModule;
import org.zennoren.plugins.contentui.EnterpriseContentUiModule;
import org.zennoren.plugins.customization.CustomizationModule;
import org.zennoren.plugins.datalake.DataLakeModule;
import org.zennoren.plugins.datanode.DatanodeEnterpriseModule;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.enterprise.search.searchtypes.LogViewModule;
import org.zennoren.plugins.events.EnterpriseEventsModule;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerModule;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.forwarder.ForwarderModule;
import org.zennoren.plugins.illuminate.IlluminateHubModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.indexset.EnterpriseIndexSetModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.lookup.EnterpriseLookupModule;
import org.zennoren.plugins.mcp.EnterpriseMcpModule;
import org.zennoren.plugins.pipelineprocessor.functions.EnterprisePipelineFunctionsModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.searchfilters.SearchFiltersModule;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.nativeanomaly.NativeAnomalyModule;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.zennoren.plugins.telemetry.TelemetryEnterpriseModule;
import org.zennoren.plugins.watchlist.EnterpriseWatchlistModule;
import org.zennoren.plugins.widgetexport.WidgetExportModule;
import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.PreflightCheckModule;

public class EnterprisePlugin implements Plugin {

    /**
     * Shared with the forwarder, archive, security and data lake modules, and with the
     * DataTieringChecker built in modules().
     */
    @Inject
    protected Configuration configuration;

    @Inject
    private ElasticsearchConfiguration elasticsearchConfiguration;

    /**
     * Passed together with internalDataLakeEnabled into DataLakeModule, which receives both as
     * separate arguments.
     */
    @Inject
    @Named("data_lake_enabled")
    private boolean dataLakeEnabled;

    @Inject
    @Named("internal_data_lake_enabled")
    private boolean internalDataLakeEnabled;

    /**
     * Read only through isReportCheckBinariesOnStartup, which decides whether the preflight module
     * binds the report checks.
     */
    @Inject
    @Named("report_check_binaries_on_startup")
    private boolean reportCheckBinariesOnStartup;

    /**
     * Read only through shouldAutoStartForwarderService and handed to ForwarderModule.
     */
    @Inject
    @Named("forwarder_service_autostart")
    private boolean forwarderServiceAutostart;

    /**
     * Given to the security app, investigations, data tiering checker and data lake modules, so
     * all of them see the same flag state.
     */
    @Inject
    protected FeatureFlags featureFlags;

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseMetaData();
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public Collection<PluginModule> modules() {

        // Each call builds fresh module instances, including a new DataTieringChecker, and returns
        // them in an unmodifiable list in the order written. ImmutableList.of throws on a null
        // element, but every entry here is a new object, so none can be null.
        return ImmutableList.of(
                new ForwarderModule(configuration, shouldAutoStartForwarderService()),
                new LicensePluginModule(),
                new ArchivePluginModule(elasticsearchConfiguration, configuration),
                new AuditLogPluginModule(),
                new ReportModule(),
                new WidgetExportModule(),
                new EnterpriseEventsModule(),
                new ParameterSubstitutionModule(),
                new EnterpriseLookupModule(),
                new SearchAuditModule(),
                new EnterpriseSecurityModule(configuration),
                new LogViewModule(),
                new CustomizationModule(),
                new EnterpriseExportModule(),
                new FilesModule(),
                new IlluminateModule(),
                new IlluminateHubModule(),
                new EnterpriseFailureHandlerModule(),
                new EnterpriseWatchlistModule(),
                new EnterprisePipelineFunctionsModule(),
                new SecurityAppModule(featureFlags),
                new AnomalyDetectionModule(),
                new SearchFiltersModule(),
                new EnterpriseContentUiModule(),
                new SigmaModule(),
                new ContentPacksEnterpriseModule(),
                new InvestigationsModule(featureFlags),
                new TelemetryEnterpriseModule(),
                new AssetModule(),
                new MetricsModule(),
                new ContentStreamModule(),
                new DatanodeEnterpriseModule(),
                new EnterpriseModuleDataTiering(new DataTieringChecker(featureFlags, configuration)),
                new EnterpriseIndexSetModule(),
                new DataLakeModule(configuration, featureFlags, dataLakeEnabled, internalDataLakeEnabled),
                new AIServiceModule(),
                new AssistantModule(),
                new CollectionsModule(),
                new EnterpriseMcpModule(),
                new NativeAnomalyModule()
        );
    }

    @Override
    public Collection<PreflightCheckModule> preflightCheckModules() {
        // Always exactly one preflight module; the flag goes into its constructor, and the module
        // itself chooses whether to register any check.
        return Collections.singletonList(
                new EnterprisePreflightCheckModule(isReportCheckBinariesOnStartup())
        );
    }

    /**
     * Exposes the injected flag so that preflightCheckModules and outside callers read the same
     * value.
     */
    public boolean isReportCheckBinariesOnStartup() {
        return reportCheckBinariesOnStartup;
    }

    /**
     * Read by modules() when constructing ForwarderModule.
     */
    public boolean shouldAutoStartForwarderService() {
        return forwarderServiceAutostart;
    }
}
