/*
 * Describes the enterprise plugin to the host: metadata supplies a new EnterpriseMetaData on each
 * call, and modules lists the plugin modules to install. The host's Configuration arrives by field
 * injection and is passed only to the forwarder module, so modules must not be called before
 * injection has run.
 */
package org.zennoren.plugins.enterprise;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.inject.Inject;

import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.auditlog.AuditLogPluginModule;
import org.zennoren.plugins.customization.CustomizationModule;
import org.zennoren.plugins.enterprise.search.searchtypes.LogViewModule;
import org.zennoren.plugins.events.EnterpriseEventsModule;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerModule;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.forwarder.ForwarderModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.lookup.EnterpriseLookupModule;
import org.zennoren.plugins.outliers.OutliersModule;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsStrategyModule;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupStrategyModule;
import org.zennoren.plugins.outliers.pdf.PDFStrategyModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.watchlist.EnterpriseWatchlistModule;
import org.graylog2.Configuration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

public class EnterprisePlugin implements Plugin {
    /**
     * This field is filled by injection, not by a constructor, and stays null until the injector
     * has processed the instance.
     */
    @Inject
    private Configuration configuration;

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseMetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        // Builds new instances of all twenty-two modules on each call and returns them in an
        // immutable list, in the order written here. Three of them, the parameter substitution,
        // search audit and export modules, are named without an import and so come from this
        // package.
        return ImmutableList.of(
                new ForwarderModule(configuration),
                new LicensePluginModule(),
                new ArchivePluginModule(),
                new AuditLogPluginModule(),
                new ReportModule(),
                new EnterpriseEventsModule(),
                new ParameterSubstitutionModule(),
                new EnterpriseLookupModule(),
                new SearchAuditModule(),
                new EnterpriseSecurityModule(),
                new LogViewModule(),
                new CustomizationModule(),
                new EnterpriseExportModule(),
                new FilesModule(),
                new IlluminateModule(),
                new EnterpriseFailureHandlerModule(),
                new EnterpriseWatchlistModule(),
                new SecurityAppModule(),
                new OutliersModule(),
                new FieldMetricsStrategyModule(),
                new MetricGroupStrategyModule(),
                new PDFStrategyModule()
        );
    }
}
