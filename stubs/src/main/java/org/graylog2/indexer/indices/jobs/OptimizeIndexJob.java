// Stand-in for the host server's index jobs: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.scheduler.system.SystemJobConfig;

/** Merges the segments of a closed index; the host runs it as the system job "optimize-index". */
public class OptimizeIndexJob {
    public static final String TYPE = "optimize-index";

    public record Config(@JsonProperty("index_name") String indexName) implements SystemJobConfig {
        @Override
        public String type() {
            return TYPE;
        }
    }
}
