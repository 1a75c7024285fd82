// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db;

import org.graylog2.database.NotFoundException;

import java.util.Collection;

/** Where the pipelines are kept. */
public interface PipelineService {
    PipelineDao save(PipelineDao pipeline);

    PipelineDao save(PipelineDao pipeline, boolean checkMutability);

    PipelineDao load(String id) throws NotFoundException;

    PipelineDao loadByName(String name) throws NotFoundException;

    Collection<PipelineDao> loadAll();

    void delete(String id);
}
