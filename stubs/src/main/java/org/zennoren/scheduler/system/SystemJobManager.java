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

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SystemJobManager.class);
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool(
            new com.google.common.util.concurrent.ThreadFactoryBuilder().setDaemon(true).setNameFormat("system-job-%d").build());
    private Map<String, SystemJob.Factory<?>> jobFactories = Map.of();

    /** The system jobs that plug-ins register; without one for its type, a submitted config is only kept. */
    @com.google.inject.Inject(optional = true)
    void setJobFactories(@jakarta.inject.Named(org.graylog2.plugin.PluginModule.SYSTEM_JOB_FACTORIES) Map<String, SystemJob.Factory<?>> jobFactories) {
        this.jobFactories = jobFactories;
    }

    /** Runs the job of the config's type in the background; the config counts as running until the job ends. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String submit(SystemJobConfig config) {
        final String id = UUID.randomUUID().toString();
        runningJobs.put(id, config);
        final SystemJob.Factory<?> factory = jobFactories.get(config.type());
        if (factory != null) {
            executor.execute(() -> {
                try {
                    final SystemJobResult result = ((SystemJob) factory.create()).execute(config, new SystemJobContext(id));
                    LOG.debug("System job <{}> of type <{}> ended: {}", id, config.type(), result);
                } catch (Exception e) {
                    LOG.error("System job <{}> of type <{}> failed", id, config.type(), e);
                } finally {
                    finished(id);
                }
            });
        }
        return id;
    }

    public void finished(String jobId) {
        runningJobs.remove(jobId);
    }

    public List<SystemJobConfig> getRunningJobConfigs(String type) {
        return runningJobs.values().stream().filter(config -> type.equals(config.type())).toList();
    }
}
