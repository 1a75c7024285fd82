/*
 * Moves reports onto the job scheduler once for the whole cluster. upgrade first looks for a
 * completion record in cluster config and returns if one exists. Otherwise it hands each report
 * with an active delivery to the scheduling service, then writes the record with the count and ids
 * of the reports it handled. The record is written only after the loop ends, so if
 * synchronizeScheduler throws, no record is stored and the next run goes over all reports again.
 */
package org.zennoren.plugins.report.migrations;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportSchedulingService;
import org.zennoren.plugins.report.api.ReportService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports used to be run by their own periodical. From now on the job scheduler runs them: every
 * report with an active delivery gets its execution job definition and one trigger per delivery
 * schedule.
 */
public class V20220726114700_ReportsGenericScheduler extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20220726114700_ReportsGenericScheduler.class);

    private final ClusterConfigService clusterConfigService;
    private final ReportService reportService;
    private final ReportSchedulingService reportSchedulingService;

    @Inject
    public V20220726114700_ReportsGenericScheduler(ClusterConfigService clusterConfigService,
                                                   ReportService reportService,
                                                   ReportSchedulingService reportSchedulingService) {
        this.clusterConfigService = clusterConfigService;
        this.reportService = reportService;
        this.reportSchedulingService = reportSchedulingService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-07-26T11:47:00Z");
    }

    @Override
    public void upgrade() {
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            LOG.debug("Migration already completed.");
            return;
        }
        // A set, so an id that appears twice is recorded once. The stored count is the size of
        // this set, not the number of synchronizeScheduler calls.
        final Set<String> reportIds = new HashSet<>();
        for (ReportConfiguration report : reportService.list()) {
            // Reports with no delivery, or with a delivery that is switched off, are neither
            // synchronized nor recorded.
            if (report.delivery() != null && report.delivery().active()) {
                reportSchedulingService.synchronizeScheduler(report);
                reportIds.add(report.id());
            }
        }
        LOG.info("Migration completed. {} reports were scheduled with the job scheduler.", reportIds.size());
        // This is the last step, so the record exists only when every qualifying report was
        // handled without an exception.
        clusterConfigService.write(MigrationCompleted.create(reportIds.size(), reportIds));
    }

    /**
     * upgrade checks only whether this record exists in cluster config and never reads its fields.
     */
    @JsonAutoDetect
    @AutoValue
    public static abstract class MigrationCompleted {
        @JsonProperty("modified_reports_count")
        public abstract long modifiedReportsCount();

        @JsonProperty("modified_reports_ids")
        public abstract Set<String> modifiedReportsIds();

        /**
         * Jackson uses this factory to read the stored record back. The parameter names match the
         * property names of the accessors.
         */
        @JsonCreator
        public static MigrationCompleted create(@JsonProperty("modified_reports_count") long modifiedReportsCount,
                                                @JsonProperty("modified_reports_ids") Set<String> modifiedReportsIds) {
            return new AutoValue_V20220726114700_ReportsGenericScheduler_MigrationCompleted(modifiedReportsCount, modifiedReportsIds);
        }
    }
}
