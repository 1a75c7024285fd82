/*
 * Guice plugin module that wires up the reporting feature. getConfigBeans supplies the plugin's
 * configuration bean. configure installs one renderer module per output format plus the sender
 * module, builds assisted-injection factories, registers REST resources, permissions and audit
 * event types, and binds the report service interfaces to their implementations. It also registers
 * migrations, scheduler jobs and the cron schedule type, a startup service, the telemetry supplier
 * and a quick-jump provider for reports. All of these are bindings, so what they do only happens
 * once the injector is built and the plugin system uses them.
 */
package org.zennoren.plugins.report;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Service;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.api.ReportSchedulingHandler;
import org.zennoren.plugins.report.api.ReportSchedulingService;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportSyncSchedulerSyncService;
import org.zennoren.plugins.report.audit.ReportAuditEventTypes;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.contentpack.facet.ReportFacade;
import org.zennoren.plugins.report.grn.ReportGRNDescriptorProvider;
import org.zennoren.plugins.report.migrations.V20171012124000_AddReportUser;
import org.zennoren.plugins.report.migrations.V20191112121416_MakeReportUserViewsManager;
import org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews.V20191202114208_MigrateReportsToViews;
import org.zennoren.plugins.report.migrations.V20220516111728_MigrateReportScheduling;
import org.zennoren.plugins.report.migrations.V20220628105900_FixInactiveSchedulingMigration;
import org.zennoren.plugins.report.migrations.V20220726114700_ReportsGenericScheduler;
import org.zennoren.plugins.report.migrations.V20230427082300_DisableTelemetryForReportingUser;
import org.zennoren.plugins.report.migrations.V20240419081600_MigrateReportHistoryToNewFormat;
import org.zennoren.plugins.report.migrations.V20240829092700_SetHeaderOptionWhenLogoIsPresent;
import org.zennoren.plugins.report.migrations.V20250505175700_AddReportCreatorRole;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.render.ReportGenerationServiceImpl;
import org.zennoren.plugins.report.render.csv.CSVRendererModule;
import org.zennoren.plugins.report.render.json.JSONRendererModule;
import org.zennoren.plugins.report.render.pdf.PDFRendererModule;
import org.zennoren.plugins.report.render.xml.XMLRendererModule;
import org.zennoren.plugins.report.render.xslx.XLSXRendererModule;
import org.zennoren.plugins.report.render.yml.YMLRendererModule;
import org.zennoren.plugins.report.rest.AvailableWidgetsResource;
import org.zennoren.plugins.report.rest.ReportHistoryResource;
import org.zennoren.plugins.report.rest.ReportResource;
import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.zennoren.plugins.report.rest.ReportingConfigResource;
import org.zennoren.plugins.report.rest.WidgetResultResource;
import org.zennoren.plugins.report.scheduler.ConfigureReportHistoryCleanJobOnStartupService;
import org.zennoren.plugins.report.scheduler.ReportDeliveryJob;
import org.zennoren.plugins.report.scheduler.ReportExecutionJob;
import org.zennoren.plugins.report.scheduler.ReportHistoryCleanupJob;
import org.zennoren.plugins.report.scheduler.ReportLoggingContext;
import org.zennoren.plugins.report.scheduler.ReportRenderJob;
import org.zennoren.plugins.report.sender.ReportSenderModule;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.quickjump.QuickJumpProvider;

public class ReportModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // A new ReportPluginConfiguration instance is returned on each call as the plugin's only
        // config bean.
        return ImmutableSet.of(new ReportPluginConfiguration());
    }

    @Override
    protected void configure() {
        // Each renderer module adds one output format (PDF, CSV, XLSX, JSON, XML, YAML); Guice
        // merges bindings regardless of install order, so the order here carries no meaning.
        install(new PDFRendererModule());
        install(new CSVRendererModule());
        install(new XLSXRendererModule());
        install(new JSONRendererModule());
        install(new XMLRendererModule());
        install(new YMLRendererModule());
        install(new ReportSenderModule());

        // FactoryModuleBuilder generates implementations of these Factory interfaces, so callers
        // create these objects through the factory, passing runtime arguments while Guice injects
        // the rest.
        install(new FactoryModuleBuilder().build(ReportSearchUser.Factory.class));
        install(new FactoryModuleBuilder().build(ReportRenderJob.Factory.class));
        install(new FactoryModuleBuilder().build(ReportLoggingContext.Factory.class));

        // REST endpoints for reports, history, widgets and config; ReportRestPermissions declares
        // the permissions they check and ReportAuditEventTypes the audit events they may emit.
        addRestResource(ReportResource.class);
        addRestResource(ReportHistoryResource.class);
        addRestResource(AvailableWidgetsResource.class);
        addRestResource(WidgetResultResource.class);
        addRestResource(ReportingConfigResource.class);
        addPermissions(ReportRestPermissions.class);
        addAuditEventTypes(ReportAuditEventTypes.class);

        // Code that injects one of these interfaces receives the class bound here; changing a
        // target changes it for every injection point at once.
        bind(ReportService.class).to(ReportSyncSchedulerSyncService.class);
        bind(ReportSchedulingService.class).to(ReportSchedulingHandler.class);
        bind(ReportGenerationService.class).to(ReportGenerationServiceImpl.class);

        // Seven migrations go straight into a Guice set of Migration; three more are registered
        // further down through addMigration.
        final Multibinder<Migration> migrationsBinder =
                Multibinder.newSetBinder(binder(), Migration.class);
        migrationsBinder.addBinding().to(V20171012124000_AddReportUser.class);
        migrationsBinder.addBinding().to(V20191112121416_MakeReportUserViewsManager.class);
        migrationsBinder.addBinding().to(V20191202114208_MigrateReportsToViews.class);
        migrationsBinder.addBinding().to(V20220516111728_MigrateReportScheduling.class);
        migrationsBinder.addBinding().to(V20220628105900_FixInactiveSchedulingMigration.class);
        migrationsBinder.addBinding().to(V20220726114700_ReportsGenericScheduler.class);
        migrationsBinder.addBinding().to(V20230427082300_DisableTelemetryForReportingUser.class);

        // Registers the REPORT GRN type with its descriptor provider and the content-pack facade
        // under ReportFacade.TYPE.
        addGRNType(GRNTypes.REPORT, ReportGRNDescriptorProvider.class);
        addEntityFacade(ReportFacade.TYPE, ReportFacade.class);

        // Each scheduler job is registered under a type name together with its factory, config and
        // data classes; the history cleanup job below is registered without a data class.
        addSchedulerJob(
                "report-execution-v1",
                ReportExecutionJob.class,
                ReportExecutionJob.Factory.class,
                ReportExecutionJob.Config.class,
                ReportExecutionJob.Data.class);

        addSchedulerJob(
                "report-delivery-v1",
                ReportDeliveryJob.class,
                ReportDeliveryJob.Factory.class,
                ReportDeliveryJob.Config.class,
                ReportDeliveryJob.Data.class
        );

        // Makes CronJobSchedule available under the schedule type name "cron".
        addJobSchedulerSchedule("cron", CronJobSchedule.class);

        addMigration(V20240419081600_MigrateReportHistoryToNewFormat.class);
        addMigration(V20240829092700_SetHeaderOptionWhenLogoIsPresent.class);
        addMigration(V20250505175700_AddReportCreatorRole.class);

        addSchedulerJob(
                "report-history-cleanup-v1",
                ReportHistoryCleanupJob.class,
                ReportHistoryCleanupJob.Factory.class,
                ReportHistoryCleanupJob.Config.class
        );

        // Adds the startup service to the set of Guava Service bindings, separate from the cleanup
        // job type registered above.
        final Multibinder<Service> schedulerBinder = Multibinder.newSetBinder(binder(), Service.class);
        schedulerBinder.addBinding().to(ConfigureReportHistoryCleanJobOnStartupService.class);

        // ReportMetrics is a @Singleton, so the instance the report code marks is the same one
        // polled here for telemetry.
        addTelemetryMetricProvider("Report Metrics", ReportMetrics.class);

        // Quick-jump results for reports are filtered per user with the same "report:read"
        // permission that CheckReportPermissions.canRead checks.
        addQuickJumpProvider(
                QuickJumpProvider.create(
                        "report",
                        "reports",
                        (id, user) -> user.isPermitted("report:read", id)
                )
        );
    }
}
