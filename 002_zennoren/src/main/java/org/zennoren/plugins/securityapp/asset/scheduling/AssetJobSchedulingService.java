/*
 * Keeps one job definition and one interval trigger per sync entity in the scheduler store.
 * createSchedule saves the definition and then a runnable trigger that is due at once.
 * deleteSchedule finds the definition through the config field named by idField and removes its
 * triggers before the definition itself, and updateSchedule is a delete followed by a create.
 * shouldUpdateSchedule and isScheduleNewlyDisabled compare the stored entity with the edited one
 * to pick between these calls. One instance serves one kind of entity, fixed by the entityName,
 * idField and jobType it is built with.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Keeps the scheduler job of each sync entity in step with its schedule: one job definition a
 * entity, found by the entity's id under idField of the job config, and one trigger that runs it
 * every interval, the first time right away.
 */
public class AssetJobSchedulingService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetJobSchedulingService.class);

    private final String entityName;
    /**
     * Config field whose value is the entity id. deleteSchedule finds the job definition by it, so
     * the jobConfig given to createSchedule needs the entity id under this field, or the job is
     * never found again.
     */
    private final String idField;
    /**
     * Written as the job definition type of every trigger this service creates.
     */
    private final String jobType;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final JobSchedulerClock clock;

    public interface Factory {
        AssetJobSchedulingService create(@Assisted("entityName") String entityName,
                                         @Assisted("idField") String idField,
                                         @Assisted("jobType") String jobType);
    }

    @Inject
    public AssetJobSchedulingService(@Assisted("entityName") String entityName,
                                     @Assisted("idField") String idField,
                                     @Assisted("jobType") String jobType,
                                     DBJobDefinitionService jobDefinitionService,
                                     DBJobTriggerService jobTriggerService,
                                     JobSchedulerClock clock) {
        this.entityName = entityName;
        this.idField = idField;
        this.jobType = jobType;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.clock = clock;
    }

    public void createSchedule(AssetSyncEntity entity, JobDefinitionConfig jobConfig) {
        // The definition is saved first because the trigger needs its stored id. The description
        // uses toHours, which truncates, so a 90-minute interval reads "every 1 hours".
        final JobDefinitionDto definition = jobDefinitionService.save(JobDefinitionDto.builder()
                .title(f("%s sync: %s", entityName, entity.title()))
                .description(f("Syncs %s %s every %d hours.", entityName, entity.id(), entity.scheduledConfig().interval().toHours()))
                .config(jobConfig)
                .build());
        // Start and next time are both now, so the first run is due at once. The interval goes in
        // as milliseconds: 6 hours becomes 21600000.
        jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionId(definition.id())
                .jobDefinitionType(jobType)
                .startTime(clock.nowUTC())
                .nextTime(clock.nowUTC())
                .status(JobTriggerStatus.RUNNABLE)
                .schedule(IntervalJobSchedule.builder()
                        .interval(entity.scheduledConfig().interval().toMillis())
                        .unit(TimeUnit.MILLISECONDS)
                        .build())
                .build());
        LOG.debug("Scheduled {} {} every {}.", entityName, entity.id(), entity.scheduledConfig().interval());
    }

    /**
     * The job is made again with the entity's current schedule.
     */
    public void updateSchedule(AssetSyncEntity entity, JobDefinitionConfig jobConfig) {
        // Deleting first keeps a single definition per entity; if no job existed yet, the delete
        // does nothing and a fresh one is made.
        deleteSchedule(entity);
        createSchedule(entity, jobConfig);
    }

    public void deleteSchedule(AssetSyncEntity entity) {
        final Optional<JobDefinitionDto> definition = jobDefinitionService.getByConfigField(idField, entity.id());
        definition.ifPresent(d -> {
            // Triggers are removed before their definition so none is left pointing at a
            // definition that is gone.
            jobTriggerService.deleteByJobDefinitionId(d.id());
            jobDefinitionService.delete(d.id());
            LOG.debug("Removed the sync schedule of {} {}.", entityName, entity.id());
        });
    }

    /**
     * An enabled schedule needs a (new) job when it was disabled before or its interval changed.
     */
    public boolean shouldUpdateSchedule(AssetSyncEntity existing, AssetSyncEntity updated) {
        // Example: enabled before and after with an equal schedule gives false, so nothing is
        // rebuilt. Turning a disabled schedule on gives true even if the interval is unchanged.
        return updated.scheduleEnabled()
                && (!existing.scheduleEnabled() || !existing.scheduledConfig().hasEqualSchedule(updated.scheduledConfig()));
    }

    /**
     * Only the change from enabled to disabled counts; a schedule that stays disabled gives false.
     */
    public boolean isScheduleNewlyDisabled(AssetSyncEntity existing, AssetSyncEntity updated) {
        return existing.scheduleEnabled() && !updated.scheduleEnabled();
    }
}
