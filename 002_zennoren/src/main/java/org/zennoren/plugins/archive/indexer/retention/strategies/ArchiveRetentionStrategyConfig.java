/*
 * An immutable, AutoValue-generated retention config holding an index limit and the action applied
 * to archived indices, serialized to and from JSON by Jackson. Every factory method funnels into
 * the three-argument creator. The shorter ones fill in this class's name as the type, 20 as the
 * limit, or CLOSE as the action. validate reports whether the archive strategy itself, or the
 * configured action, appears among the disabled retention strategies.
 */
package org.zennoren.plugins.archive.indexer.retention.strategies;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Locale;
import java.util.Set;

import org.zennoren.plugins.archive.job.IndexAction;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.plugin.indexer.retention.RetentionStrategyConfig;
import org.graylog2.plugin.rest.ValidationResult;

@JsonAutoDetect
@AutoValue
public abstract class ArchiveRetentionStrategyConfig implements RetentionStrategyConfig {

    /**
     * Used by both createDefault methods.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_INDICES = 20;
    private static final IndexAction DEFAULT_INDEX_ACTION = IndexAction.CLOSE;

    @Override
    @JsonProperty("max_number_of_indices")
    public abstract int maxNumberOfIndices();

    @JsonProperty("index_action")
    public abstract IndexAction indexAction();


    /**
     * Jackson calls this when reading JSON, and the "type" property is passed straight through to
     * the generated class.
     */
    @JsonCreator
    public static ArchiveRetentionStrategyConfig create(
            @JsonProperty("type") String type,
            @JsonProperty("max_number_of_indices") int maxNumberOfIndices,
            @JsonProperty("index_action") IndexAction indexAction) {
        return new AutoValue_ArchiveRetentionStrategyConfig(type, maxNumberOfIndices, indexAction);
    }

    /**
     * Sets the type to this class's canonical name, so configs built in code carry the same type
     * value.
     */
    public static ArchiveRetentionStrategyConfig create(@JsonProperty("max_number_of_indices") int maxNumberOfIndices,
                                                        @JsonProperty("index_action") IndexAction indexAction) {
        return create(ArchiveRetentionStrategyConfig.class.getCanonicalName(), maxNumberOfIndices, indexAction);
    }

    /**
     * Yields a limit of 20 with the CLOSE action.
     */
    public static ArchiveRetentionStrategyConfig createDefault() {
        return create(DEFAULT_MAX_NUMBER_OF_INDICES, DEFAULT_INDEX_ACTION);
    }

    /**
     * Keeps the default limit of 20 but uses the caller's action.
     */
    public static ArchiveRetentionStrategyConfig createDefault(final IndexAction indexAction) {
        return create(DEFAULT_MAX_NUMBER_OF_INDICES, indexAction);
    }

    @Override
    public ValidationResult validate(ElasticsearchConfiguration elasticsearchConfiguration) {

        final Set<String> deactivatedStrategies = elasticsearchConfiguration.getDisabledRetentionStrategies();
        ValidationResult validationResult = new ValidationResult();
        // The two checks are independent, so one result can hold both errors.
        if (deactivatedStrategies.contains(ArchiveRetentionStrategy.NAME)) {
            validationResult.addError("retentionStrategyConfig", "Archive retention strategy is deactivated");
        }

        // indexAction names are defined in org.zennoren.plugins.archive.job.IndexAction
        if (deactivatedStrategies.contains(indexAction().name().toLowerCase(Locale.ROOT)))
            validationResult.addError("retentionIndexAction", "Detected disabled indexAction: " + indexAction().name());

        return validationResult;
    }
}
