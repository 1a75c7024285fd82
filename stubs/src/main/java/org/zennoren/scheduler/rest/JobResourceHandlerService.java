// Stand-in for the host server's job scheduler REST API: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.models.system.SystemJobSummary;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;

/** Shows job triggers as system jobs, through the handler registered for the trigger's job type. */
public class JobResourceHandlerService {
    public static final String JOB_RESOURCE_HANDLERS = "job_resource_handlers";

    private final Map<String, JobResourceHandler> handlers;
    private final NodeId nodeId;

    @Inject
    public JobResourceHandlerService(@Named(JOB_RESOURCE_HANDLERS) Map<String, JobResourceHandler> handlers, NodeId nodeId) {
        this.handlers = handlers;
        this.nodeId = nodeId;
    }

    public SystemJobSummary jobSummaryFromTrigger(JobTriggerDto trigger) {
        final JobResourceHandler handler = handlers.get(trigger.jobDefinitionType());
        if (handler == null) {
            throw new IllegalArgumentException("No job resource handler for job type <" + trigger.jobDefinitionType() + ">");
        }
        final JobTriggerDetails details = handler.getTriggerDetails(trigger);
        return SystemJobSummary.create(trigger.id(), details.description(), details.systemJobName(), details.info(),
                nodeId.getNodeId(), trigger.startTime(), trigger.status() == JobTriggerStatus.COMPLETE ? 100 : 0,
                details.isCancelable(), false);
    }
}
