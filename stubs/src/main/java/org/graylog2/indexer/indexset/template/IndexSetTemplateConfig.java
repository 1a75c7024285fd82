// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.datatiering.DataTieringConfig;
import org.graylog2.plugin.indexer.retention.RetentionStrategyConfig;

/** The index set settings an index set template gives: legacy rotation and retention, or data tiering. */
public record IndexSetTemplateConfig(@JsonProperty("use_legacy_rotation") boolean useLegacyRotation,
                                     @JsonProperty("retention_strategy") RetentionStrategyConfig retentionStrategyConfig,
                                     @JsonProperty("data_tiering") DataTieringConfig dataTieringConfig) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder().useLegacyRotation(useLegacyRotation).retentionStrategyConfig(retentionStrategyConfig).dataTieringConfig(dataTieringConfig);
    }

    /**
     * This stub's template config holds only these three settings, while the server's also carries
     * shard, replica and analyzer settings.
     */
    public static final class Builder {
        private boolean useLegacyRotation;
        private RetentionStrategyConfig retentionStrategyConfig;
        private DataTieringConfig dataTieringConfig;

        public Builder useLegacyRotation(boolean useLegacyRotation) {
            this.useLegacyRotation = useLegacyRotation;
            return this;
        }

        public Builder retentionStrategyConfig(RetentionStrategyConfig retentionStrategyConfig) {
            this.retentionStrategyConfig = retentionStrategyConfig;
            return this;
        }

        public Builder dataTieringConfig(DataTieringConfig dataTieringConfig) {
            this.dataTieringConfig = dataTieringConfig;
            return this;
        }

        public IndexSetTemplateConfig build() {
            return new IndexSetTemplateConfig(useLegacyRotation, retentionStrategyConfig, dataTieringConfig);
        }
    }
}
