// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.google.common.util.concurrent.AbstractScheduledService;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import org.graylog2.plugin.PluginModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Runs the due triggers: for each, the job its definition's config type names (as registered with
 * addSchedulerJob), then stores the update (next time and data, or COMPLETE when there is no next time).
 */
public class JobSchedulerService extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(JobSchedulerService.class);

    private final DBJobTriggerService triggerService;
    private final DBJobDefinitionService definitionService;
    private final JobScheduleStrategies strategies;
    private final Map<String, Job.Factory<? extends Job>> jobFactories;

    @Inject
    public JobSchedulerService(DBJobTriggerService triggerService,
                               DBJobDefinitionService definitionService,
                               JobScheduleStrategies strategies,
                               @Named(PluginModule.SCHEDULER_JOB_FACTORIES) Map<String, Job.Factory<? extends Job>> jobFactories) {
        this.triggerService = triggerService;
        this.definitionService = definitionService;
        this.strategies = strategies;
        this.jobFactories = jobFactories;
    }

    /**
     * This stub runs the due triggers one after another on the service's own thread, waiting one
     * second between passes. It does not lock a trigger to a node, and it does not check the
     * trigger's constraints. The host server's scheduler instead locks each trigger to the node
     * that runs it and passes it to worker threads.
     */
    @Override
    protected void runOneIteration() {
        for (JobTriggerDto trigger : triggerService.dueTriggers()) {
            try {
                runTrigger(trigger);
            } catch (Exception e) {
                LOG.error("Job trigger <{}> failed", trigger.id(), e);
            }
        }
    }

    /** Runs one trigger now and stores its outcome; gives the stored trigger. */
    public JobTriggerDto runTrigger(JobTriggerDto trigger) {
        final Optional<JobDefinitionDto> definition = definitionService.get(trigger.jobDefinitionId());
        final Job.Factory<? extends Job> factory = definition.map(d -> jobFactories.get(d.config().type())).orElse(null);
        if (factory == null) {
            return triggerService.update(trigger.toBuilder().status(JobTriggerStatus.ERROR).build());
        }
        trigger = triggerService.update(trigger.toBuilder().status(JobTriggerStatus.RUNNING)
                .triggeredAt(org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC)).build());
        final JobExecutionContext context = new JobExecutionContext(trigger, definition.get(), new JobTriggerUpdates(strategies, trigger));
        JobTriggerUpdate update;
        try {
            update = factory.create(definition.get()).execute(context);
        } catch (JobExecutionException e) {
            LOG.error("Job of trigger <{}> failed: {}", trigger.id(), e.getMessage());
            update = e.getUpdate() != null ? e.getUpdate() : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        final JobTriggerDto.Builder stored = trigger.toBuilder().lock(new JobTriggerLock(null, null, context.progress()));
        update.data().ifPresent(stored::data);
        if (update.nextTime().isPresent()) {
            stored.nextTime(update.nextTime().get()).status(update.status().orElse(JobTriggerStatus.RUNNABLE));
        } else {
            stored.status(update.status().orElse(JobTriggerStatus.COMPLETE));
        }
        return triggerService.update(stored.build());
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(1, 1, TimeUnit.SECONDS);
    }
}
