// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.retention;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.plugin.rest.ValidationResult;

/** Retention settings of an index set; "type" holds the config's class name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface RetentionStrategyConfig {
    @JsonProperty("type")
    String type();

    int maxNumberOfIndices();

    ValidationResult validate(ElasticsearchConfiguration elasticsearchConfiguration);
}
