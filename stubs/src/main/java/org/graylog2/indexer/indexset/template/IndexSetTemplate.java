// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.template;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A named template of index set settings that users create index sets from. */
public record IndexSetTemplate(@JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("index_set_config") IndexSetTemplateConfig indexSetConfig) {
}
