// Stand-in for the host server's job scheduler REST API: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.rest;

import java.util.List;
import java.util.Optional;

import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.security.UserContext;

/** Lists, cancels and acknowledges the triggers of some job types for the system job API. */
public interface JobResourceHandler {
    List<JobTriggerDto> listAllJobs(UserContext userContext);

    Optional<JobTriggerDto> getJob(UserContext userContext, String jobId);

    Optional<JobTriggerDto> cancelJob(UserContext userContext, String jobId);

    int acknowledgeJob(UserContext userContext, String jobId);

    JobTriggerDetails getTriggerDetails(JobTriggerDto trigger);
}
