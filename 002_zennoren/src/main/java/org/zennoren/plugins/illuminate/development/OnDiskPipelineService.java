/*
 * Serves pipelines from DevelopmentConfigDirectoryManager instead of a database, for use when
 * PipelineServiceProvider selects development mode. Saves and deletes go straight to the manager.
 * Every lookup fetches the full collection from getPipelines and scans it in memory.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;

import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.graylog2.database.NotFoundException;

public class OnDiskPipelineService implements PipelineService {
    private final DevelopmentConfigDirectoryManager devConfigManager;

    @Inject
    public OnDiskPipelineService(DevelopmentConfigDirectoryManager devConfigManager) {
        this.devConfigManager = devConfigManager;
    }

    public PipelineDao save(PipelineDao pipeline) {
        return devConfigManager.savePipeline(pipeline);
    }

    /**
     * The mutability flag is ignored; both save overloads end in the same manager call.
     */
    public PipelineDao save(PipelineDao pipeline, boolean checkMutability) {
        return save(pipeline);
    }

    /**
     * Returns the first pipeline whose id equals the argument. Objects.equals makes a null id
     * match a pipeline without one. No match throws NotFoundException.
     */
    public PipelineDao load(String id) throws NotFoundException {
        return loadAll().stream()
                .filter(p -> Objects.equals(p.id(), id))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Pipeline with ID <" + id + "> does not exist."));
    }

    public PipelineDao loadByName(String name) throws NotFoundException {
        return loadAll().stream()
                .filter(p -> Objects.equals(p.title(), name))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Pipeline with Name <" + name + "> does not exist."));
    }

    @Override
    public Collection<PipelineDao> loadAll() {
        return devConfigManager.getPipelines();
    }

    public void delete(String id) {
        devConfigManager.deletePipeline(id);
    }
}
