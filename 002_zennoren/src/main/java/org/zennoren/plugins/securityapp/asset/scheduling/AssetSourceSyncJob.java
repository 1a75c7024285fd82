/*
 * Scheduler job that runs one import of assets for the asset import backend named in its config.
 * The scheduler builds it through the factory from a stored job definition, and the constructor
 * reads that definition's config once. execute then looks the backend up, checks the licence, runs
 * the import if the backend's schedule is on, and asks for the next run. Config is the JSON-mapped
 * definition config, tagged with TYPE_NAME so it can be told apart from other job configs.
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
import org.zennoren.plugins.securityapp.asset.sources.AssetImportBackendService;
import org.zennoren.plugins.securityapp.asset.sources.AssetImportService;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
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
 * Periodic job that imports the assets of one asset import from its source.
 */
public class AssetSourceSyncJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(AssetSourceSyncJob.class);
    /**
     * Job type name, also used as the JSON type name of Config and set on every built Config.
     */
    public static final String TYPE_NAME = "asset-source-sync-v1";

    public interface Factory extends Job.Factory<AssetSourceSyncJob> {
        @Override
        AssetSourceSyncJob create(JobDefinitionDto jobDefinition);
    }

    private final Config config;
    private final AssetImportBackendService importBackendService;
    private final AssetImportService importService;
    private final SecurityLicenseChecker licenseCheck;

    /**
     * The cast assumes the definition's config is a Config of this job; a definition of another
     * job type fails here with a ClassCastException.
     */
    @Inject
    public AssetSourceSyncJob(@Assisted JobDefinitionDto jobDefinition,
                              AssetImportBackendService importBackendService,
                              AssetImportService importService,
                              SecurityLicenseChecker licenseCheck) {
        this.config = (Config) jobDefinition.config();
        this.importBackendService = importBackendService;
        this.importService = importService;
        this.licenseCheck = licenseCheck;
    }

    /**
     * An import that no longer exists, or a missing licence, ends the job for good; the licence
     * case also marks the import unscheduled. A disabled import is skipped until it is enabled.
     */
    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // The backend is looked up on every run rather than kept, so changes to its title or
        // schedule flag since scheduling are seen on the next run.
        final AssetImportBackendDto dto = importBackendService.get(config.assetImportBackendId())
                .orElseThrow(() -> new JobExecutionException(
                        StringUtils.f("Unable to find asset import backend with ID [%s]. The corresponding sync job is being permanently aborted.", config.assetImportBackendId()),
                        ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger())));

        // Checked after the lookup because marking the backend unscheduled needs the stored dto.
        if (!licenseCheck.hasValidLicense()) {
            importBackendService.updateAsUnscheduled(dto);
            throw new JobExecutionException(
                    StringUtils.f("No valid Security license found. The sync job for asset import backend with ID [%s] is being permanently aborted.", config.assetImportBackendId()),
                    ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()));
        }

        if (dto.scheduleEnabled()) {
            LOG.info("Importing assets for asset import backend [{}].", dto.title());
            final AssetImportResult result = importService.importAssets(dto.assetSourceId(), dto.id());
            // A result flagged successful but carrying errors still takes the warning branch; the
            // error list itself goes only to the debug log.
            if (result.isSuccess() && result.errors().isEmpty()) {
                LOG.info("Asset import was successful: {}", result.message());
            } else {
                LOG.warn("Asset import completed with [{}] errors. Message: {}", result.errors().size(), result.message());
                LOG.debug("Asset import errors: {}", result.errors());
            }
        } else {
            // No import runs, but the trigger is still rescheduled below, so the job comes back
            // each interval.
            LOG.warn("Asset import backend [{}] is not scheduled, but its sync job attempted to run.", dto.title());
        }

        // Every run that does not throw, skipped ones included, ends here and keeps the trigger on
        // its interval; only the two thrown cases stop it.
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Stored config of the job definition. Jackson builds it through Builder.create, and the type
     * name tags it among other job definition configs.
     */
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    public static abstract class Config implements JobDefinitionConfig {
        /**
         * JSON key of the backend id, shared by the getter and the builder setter so both map the
         * same key.
         */
        public static final String FIELD_ASSET_IMPORT_BACKEND_ID = "asset_import_backend_id";

        @JsonProperty(FIELD_ASSET_IMPORT_BACKEND_ID)
        public abstract String assetImportBackendId();

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_AssetSourceSyncJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_ASSET_IMPORT_BACKEND_ID)
            public abstract Builder assetImportBackendId(String assetImportBackendId);

            abstract Config autoBuild();

            /**
             * Setting the type again just before building means every Config this builder makes
             * carries TYPE_NAME, whatever type was set earlier, including one copied through
             * toBuilder.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
