/*
 * Runs one scheduled sync of a third-party vulnerability scanner, identified by the scanner ID in
 * the job's Config. It first loads that scanner and aborts with an error trigger update if it is
 * gone. It then checks the Security license, and on failure marks the scanner unscheduled before
 * aborting. If the scanner still has scheduling enabled, it imports a scan through the scanner's
 * backend and logs the outcome; otherwise it only warns. Both of those non-aborting paths ask for
 * the next execution, so only the two exceptions stop the schedule.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannersService;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerDto;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScanImportResult;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic job used to sync 3rd party vulnerability scanner results.
 */
public class ScannerSyncJob implements Job {

    private static final Logger LOG = LoggerFactory.getLogger(ScannerSyncJob.class);
    /**
     * Serves as the JSON type name of Config and is written into the config's type field by its
     * builder.
     */
    public static final String TYPE_NAME = "vulnerability-scanner-sync-v1";

    /**
     * Assisted-injection factory: the scheduler supplies the job definition, and the services come
     * from injection.
     */
    public interface Factory extends Job.Factory<ScannerSyncJob> {
        @Override
        ScannerSyncJob create(JobDefinitionDto jobDefinition);
    }

    private final Config config;
    private final ScannersService scannersService;
    private final SecurityLicenseChecker licenseCheck;

    @Inject
    public ScannerSyncJob(@Assisted JobDefinitionDto jobDefinition, ScannersService scannersService, SecurityLicenseChecker licenseCheck) {
        // The cast expects the definition to carry this job's Config; any other config type fails
        // here, when the job is constructed.
        this.config = (Config) jobDefinition.config();
        this.scannersService = scannersService;
        this.licenseCheck = licenseCheck;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // A missing scanner is reported with JobTriggerUpdate.withError, which the message treats
        // as a permanent abort of this sync job.
        final ScannerDto dto = scannersService.findScanner(config.scannerId())
                .orElseThrow(() -> new JobExecutionException(
                        StringUtils.f("Unable to find vulnerability scanner with ID [%s]. The corresponding sync job is being permanently aborted.", config.scannerId()),
                        ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger())));

        // The license is checked after the lookup so that the found scanner can be saved as
        // unscheduled before the job aborts.
        if (!licenseCheck.hasValidLicense()) {
            scannersService.updateAsUnscheduled(dto);
            throw new JobExecutionException(
                    StringUtils.f("No valid Security license found. The sync job for scanner with ID [%s] is being permanently aborted.", config.scannerId()),
                    ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()));
        }

        if (dto.scheduleEnabled()) {
            LOG.info("Syncing vulnerability scan results for scanner [{}].", dto.title());
            final ScanImportResult result = scannersService.getScannerBackend(config.scannerId()).importScan();
            // Only a success flag together with an empty error list counts as clean; for example,
            // a success that carries 2 errors is logged as a warning with the count 2.
            if (result.success() && result.errors().isEmpty()) {
                LOG.info("Syncing vulnerability scan results for scanner was successful: {}", result.message());
            } else {
                LOG.warn("Syncing vulnerability scan results for scanner completed with [{}] errors. Message: {}", result.errors().size(), result.message());
                // The full error list goes to debug so that the warning line stays short.
                LOG.debug("Vulnerability scan sync errors: {}", result.errors());
            }
        } else {
            LOG.warn("Scanner [{}] is disabled, but sync job attempted to run.", dto.title());
        }

        // Reached both after an import and when scheduling is disabled, so a disabled scanner
        // keeps its trigger until the job is unscheduled elsewhere.
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    public static abstract class Config implements JobDefinitionConfig {

        public static final String FIELD_SCANNER_ID = "scanner_id";

        @JsonProperty(FIELD_SCANNER_ID)
        public abstract String scannerId();

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {

            @JsonCreator
            public static Builder create() {
                // Jackson creates the builder through this method, so a deserialized config starts
                // with TYPE_NAME already set.
                return new AutoValue_ScannerSyncJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_SCANNER_ID)
            public abstract Builder scannerId(String scannerId);

            abstract Config autoBuild();

            /**
             * Setting the type again here keeps it at TYPE_NAME for builders obtained through
             * toBuilder or set by hand.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
