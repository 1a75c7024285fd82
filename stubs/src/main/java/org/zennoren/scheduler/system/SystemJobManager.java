// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the system jobs that were submitted and are not finished yet, by id. */
@Singleton
public class SystemJobManager {
    private final Map<String, SystemJobConfig> runningJobs = new ConcurrentHashMap<>();

    public String submit(SystemJobConfig config) {
        final String id = UUID.randomUUID().toString();
        runningJobs.put(id, config);
        return id;
    }

    public void finished(String jobId) {
        runningJobs.remove(jobId);
    }

    public List<SystemJobConfig> getRunningJobConfigs(String type) {
        return runningJobs.values().stream().filter(config -> type.equals(config.type())).toList();
    }
}
