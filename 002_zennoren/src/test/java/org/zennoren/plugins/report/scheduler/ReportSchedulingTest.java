/*
 * Checks how saving a report turns its delivery settings into scheduler triggers, on a host with
 * the licence, files and report modules but no licence. report builds a daily delivery at a given
 * UTC time, and triggersOf finds the job definition holding a report id and lists its triggers.
 * The tests cover the cron schedule built from the time, removal of triggers on delete, no trigger
 * for an inactive delivery, rejection of an invalid time, and what a run without a licence records
 * and schedules next.
 */
package org.zennoren.plugins.report.scheduler;

import org.bson.types.ObjectId;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.history.AttemptFailure;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportFrequencyConfiguration;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.CronJobSchedule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Report schedules become job triggers that the host's job scheduler runs; without a licence a run is refused. */
class ReportSchedulingTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new FilesModule(), new ReportModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Daily delivery at the given time in UTC; the other frequency fields are null and the last
     * flag is false. active decides whether saving creates a trigger.
     */
    private static ReportConfiguration report(String title, boolean active, String time) {
        return ReportConfiguration.builder()
                .id(new ObjectId().toHexString())
                .title(title)
                .widgets(List.of())
                .positions(List.of())
                .parameterValues(Map.of())
                .delivery(ReportDelivery.builder()
                        .active(active)
                        .setDeliveryConfiguration(FrequencyTypes.DAILY,
                                ReportFrequencyConfiguration.create(time, null, null, "UTC", null, false))
                        .emailSubject("subject")
                        .emailBody("body")
                        .build())
                .build();
    }

    /**
     * Finds the job definition through the report id stored in its config. If no definition
     * exists, the report has no triggers and an empty list is returned.
     */
    private static List<JobTriggerDto> triggersOf(String reportId) {
        return host.getInstance(DBJobDefinitionService.class).getByConfigField(ReportExecutionJob.Config.FIELD_REPORT_ID, reportId)
                .map(definition -> host.getInstance(DBJobTriggerService.class).getForJob(definition.id()))
                .orElse(List.of());
    }

    @Test
    void anActiveDeliveryGetsACronTriggerThatGoesWithTheReport() {
        final ReportService reports = host.getInstance(ReportService.class);
        final ReportConfiguration saved = reports.save(report("daily", true, "10:30"));

        final List<JobTriggerDto> triggers = triggersOf(saved.id());
        assertThat(triggers).hasSize(1);
        // 10:30 daily in UTC becomes the seven-field Quartz-style cron 0 30 10 * * ? *: second 0,
        // minute 30, hour 10, any day of month, any month, no day-of-week, any year.
        assertThat(triggers.get(0).schedule()).isEqualTo(CronJobSchedule.create("0 30 10 * * ? *", "UTC"));
        assertThat(triggers.get(0).nextTime().isAfterNow()).isTrue();

        // Deleting the report removes its triggers as well.
        reports.delete(saved.id());
        assertThat(triggersOf(saved.id())).isEmpty();
    }

    @Test
    void anInactiveDeliveryIsNotScheduled() {
        final ReportConfiguration saved = host.getInstance(ReportService.class).save(report("inactive", false, "10:30"));

        assertThat(triggersOf(saved.id())).isEmpty();
    }

    @Test
    void anInvalidDeliveryTimeIsRejected() {
        // Hour 25 and minute 99 are out of range, so saving fails with the bad time in the
        // message.
        assertThatThrownBy(() -> host.getInstance(ReportService.class).save(report("bad time", true, "25:99")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("Invalid time 25:99");
    }

    @Test
    void aScheduledRunWithoutALicenceIsRecordedAsFailureAndScheduledAgain() {
        final ReportConfiguration saved = host.getInstance(ReportService.class).save(report("unlicensed", true, "08:00"));
        final JobTriggerDto trigger = triggersOf(saved.id()).get(0);

        // runTrigger runs the job now instead of waiting for 08:00.
        final JobTriggerDto afterRun = host.getInstance(JobSchedulerService.class).runTrigger(trigger);

        // A failed run leaves the cron trigger runnable, with its next time in the future.
        assertThat(afterRun.status()).isEqualTo(JobTriggerStatus.RUNNABLE);
        assertThat(afterRun.nextTime().isAfterNow()).isTrue();
        // The job id for the next run comes from the updated data, while the history is loaded
        // with the job id the trigger held before the run.
        final String jobId = ((ReportExecutionJob.Data) afterRun.data().orElseThrow()).jobId();
        final ReportHistory history = host.getInstance(ReportHistoryService.class).load(saved.id(), trigger.data()
                .map(d -> ((ReportExecutionJob.Data) d).jobId()).orElseThrow()).orElseThrow();
        assertThat(history.status()).isEqualTo(ReportStatus.FAILURE);
        assertThat(history.attempts()).singleElement().isInstanceOfSatisfying(AttemptFailure.class,
                failure -> assertThat(failure.message()).isEqualTo("Automatic report delivery via email is disabled, no valid license found."));
        // The next run gets a job id different from the failed run's history id.
        assertThat(jobId).isNotEqualTo(history.id());
    }
}
