/*
 * Runs once per cluster and removes report widgets that no longer point at an existing widget of a
 * dashboard view. Each report is streamed, and a widget is kept only if its dashboard id resolves
 * to a view of type DASHBOARD holding that widget id. Positions of removed widgets are removed as
 * well. Only reports that lost a widget are updated. At the end a cluster-config marker listing
 * those report ids is written, and a later run finds it and returns early.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dashboards became views (kept under their ids). Report widgets now point to widgets of a
 * dashboard view: a widget (and its position) whose dashboard view or widget does not exist
 * is dropped from the report, as it can no longer be rendered.
 */
public class V20191202114208_MigrateReportsToViews extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20191202114208_MigrateReportsToViews.class);

    private final ClusterConfigService clusterConfigService;
    private final ReportService reportService;
    private final ViewService viewService;

    @Inject
    public V20191202114208_MigrateReportsToViews(ClusterConfigService clusterConfigService,
                                                 ReportService reportService,
                                                 ViewService viewService) {
        this.clusterConfigService = clusterConfigService;
        this.reportService = reportService;
        this.viewService = viewService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2019-12-02T11:42:08Z");
    }

    @Override
    public void upgrade() {
        // The marker is written even when no report changed, so this check stops every later run.
        if (clusterConfigService.get(ReportingMigrationCompleted.class) != null) {
            LOG.debug("Migration already completed.");
            return;
        }
        final Set<String> migratedReports = new HashSet<>();
        // try-with-resources closes the report stream once iteration ends, even if an update
        // throws.
        try (Stream<Report> reports = reportService.streamAll()) {
            reports.forEach(report -> {
                final List<ReportWidget> widgets = report.widgets().stream()
                        .filter(this::existsInDashboardView)
                        .toList();
                // The filter only ever removes widgets, so equal sizes mean nothing was dropped.
                // Such a report is neither updated nor counted.
                if (widgets.size() == report.widgets().size()) {
                    return;
                }
                // Example: widgets A, B and C, where B's dashboard view is missing, leave widgets
                // A and C. The positions for A and C are kept and B's position is dropped.
                final Set<String> widgetIds = widgets.stream().map(ReportWidget::dashboardWidgetId).collect(Collectors.toSet());
                final List<ReportWidgetPosition> positions = report.positions().stream()
                        .filter(position -> widgetIds.contains(position.dashboardWidgetId()))
                        .toList();
                reportService.update(report.toBuilder().widgets(widgets).positions(positions).build());
                // Collected in a set, so each changed report id is counted once in the log and the
                // marker.
                migratedReports.add(report.id());
            });
        }
        LOG.info("Migrated {} reports to dashboard views.", migratedReports.size());
        clusterConfigService.write(ReportingMigrationCompleted.create(migratedReports));
    }

    private boolean existsInDashboardView(ReportWidget widget) {
        // A view with that id that is not of type DASHBOARD counts as missing, so its widgets are
        // dropped too.
        final Optional<ViewDTO> view = viewService.get(widget.dashboardId())
                .filter(v -> v.type() == ViewDTO.Type.DASHBOARD);
        return view.flatMap(v -> v.findWidgetById(widget.dashboardWidgetId())).isPresent();
    }

    @JsonAutoDetect
    @AutoValue
    public static abstract class ReportingMigrationCompleted {
        @JsonProperty("reports")
        public abstract Set<String> reports();

        @JsonCreator
        public static ReportingMigrationCompleted create(@JsonProperty("reports") Set<String> reports) {
            return new AutoValue_V20191202114208_MigrateReportsToViews_ReportingMigrationCompleted(reports);
        }
    }
}
