/*
 * Registers the enterprise feature set with the server's plugin system. metadata() returns
 * EnterpriseMetaData, modules() builds a fixed, ordered, immutable list of feature modules, and
 * preflightCheckModules() returns a single preflight module. Shared settings, the configuration
 * objects and the feature flags are injected into fields and handed to the constructors of the
 * modules that need them. The two named booleans only change constructor arguments; they never add
 * or remove entries from either list.
 */
package org.zennoren.plugins.enterprise;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.Collections;

import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.auditlog.AuditLogPluginModule;
import org.zennoren.plugins.common.metrics.MetricsModule;
import org.zennoren.plugins.contentpacks.ContentPacksEnterpriseModule;
import org.zennoren.plugins.contentstream.ContentStreamModule;
import org.zennoren.plugins.contentui.EnterpriseContentUiModule;
import org.zennoren.plugins.customization.CustomizationModule;
import org.zennoren.plugins.datanode.DatanodeEnterpriseModule;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.datawarehouse.DataWarehouseModule;
import org.zennoren.plugins.enterprise.search.searchtypes.LogViewModule;
import org.zennoren.plugins.events.EnterpriseEventsModule;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerModule;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.forwarder.ForwarderModule;
import org.zennoren.plugins.illuminate.IlluminateHubModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.indexset.template.EnterpriseIndexSetModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.lookup.EnterpriseLookupModule;
import org.zennoren.plugins.pipelineprocessor.functions.EnterprisePipelineFunctionsModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.searchfilters.SearchFiltersModule;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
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
     * These are field injections, so the values are set only after construction. Before the
     * injector fills them, object fields are null and booleans are false, so the module methods
     * must not run until then.
     */
    @Inject
    private Configuration configuration;
    @Inject
    private ElasticsearchConfiguration elasticsearchConfiguration;
    /**
     * Passed only as the argument to DataWarehouseModule; that module is in the list whether this
     * is true or false.
     */
    @Inject
    @Named("data_warehouse_enabled")
    private boolean dataWarehouseEnabled;
    /**
     * Reaches EnterprisePreflightCheckModule through isReportCheckBinariesOnStartup().
     */
    @Inject
    @Named("report_check_binaries_on_startup")
    private boolean reportCheckBinariesOnStartup;
    /**
     * Shared by SecurityAppModule, InvestigationsModule and the DataTieringChecker built in
     * modules().
     */
    @Inject
    private FeatureFlags featureFlags;

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseMetaData();
    }

    /**
     * Each call builds new module instances, so repeated calls return distinct objects. The
     * returned ImmutableList rejects changes, so callers cannot add or remove modules.
     */
    @Override
    public Collection<PluginModule> modules() {
        // Entries keep the order written here. EnterpriseModuleDataTiering gets a
        // DataTieringChecker built from the feature flags and configuration, and
        // DataWarehouseModule gets the injected enabled flag.
        return ImmutableList.of(
                new ForwarderModule(configuration),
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
                new DataWarehouseModule(isDataWarehouseEnabled())
        );
    }

    /**
     * Collections.singletonList gives an immutable list holding exactly one preflight module.
     */
    @Override
    public Collection<PreflightCheckModule> preflightCheckModules() {
        return Collections.singletonList(new EnterprisePreflightCheckModule(isReportCheckBinariesOnStartup()));
    }

    private boolean isDataWarehouseEnabled() {
        return dataWarehouseEnabled;
    }

    /**
     * Public so that other code can read the flag; preflightCheckModules() also uses it.
     */
    public boolean isReportCheckBinariesOnStartup() {
        return reportCheckBinariesOnStartup;
    }
}
