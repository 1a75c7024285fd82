// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jakarta.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.datatiering.DataTieringConfig;
import org.graylog2.plugin.indexer.retention.RetentionStrategyConfig;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** Settings of an index set, stored in the "index_sets" collection. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record IndexSetConfig(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("index_prefix") String indexPrefix,
                             @JsonProperty("shards") int shards,
                             @JsonProperty("replicas") int replicas,
                             @JsonProperty("index_analyzer") String indexAnalyzer,
                             @JsonProperty("index_template_type") Optional<String> indexTemplateType,
                             @JsonProperty("writable") boolean isWritable,
                             @JsonProperty("creation_date") DateTime creationDate,
                             @Nullable @JsonProperty("retention_strategy") RetentionStrategyConfig retentionStrategyConfig,
                             @Nullable @JsonProperty("field_restrictions") Map<String, Set<String>> fieldRestrictions,
                             @Nullable @JsonIgnore DataTieringConfig dataTieringConfig,
                             @Nullable @JsonProperty("scope") String scope,
                             @JsonProperty("regular") boolean isRegular,
                             @Nullable @JsonProperty("index_template_name") String indexTemplateName) implements MongoEntity {

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding this config's values, to change some of them. */
    public Builder toBuilder() {
        return builder().id(id).title(title).description(description).indexPrefix(indexPrefix).shards(shards)
                .replicas(replicas).indexAnalyzer(indexAnalyzer).indexTemplateType(indexTemplateType.orElse(null))
                .isWritable(isWritable).creationDate(creationDate).retentionStrategyConfig(retentionStrategyConfig)
                .fieldRestrictions(fieldRestrictions).dataTieringConfig(dataTieringConfig)
                .scope(scope).isRegular(isRegular).indexTemplateName(indexTemplateName);
    }

    /**
     * Unlike the server's index set config, this stub holds no rotation strategy, index
     * optimization or field type refresh settings, so nothing built here can carry them.
     */
    public static final class Builder {
        private String id;
        private String title;
        private String description = "";
        private String indexPrefix;
        private int shards = 1;
        private int replicas = 0;
        private String indexAnalyzer = "standard";
        private String indexTemplateType;
        private boolean isWritable = true;
        private DateTime creationDate;
        private RetentionStrategyConfig retentionStrategyConfig;
        private Map<String, Set<String>> fieldRestrictions;
        private DataTieringConfig dataTieringConfig;
        private String scope;
        private boolean isRegular = true;
        private String indexTemplateName;

        /** The entity scope that decides whether the index set may be changed or deleted. */
        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /** A regular index set takes messages routed by streams; a system one holds the server's own data. */
        public Builder isRegular(boolean isRegular) {
            this.isRegular = isRegular;
            return this;
        }

        public Builder indexTemplateName(String indexTemplateName) {
            this.indexTemplateName = indexTemplateName;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder indexPrefix(String indexPrefix) {
            this.indexPrefix = indexPrefix;
            return this;
        }

        public Builder shards(int shards) {
            this.shards = shards;
            return this;
        }

        public Builder replicas(int replicas) {
            this.replicas = replicas;
            return this;
        }

        public Builder indexAnalyzer(String indexAnalyzer) {
            this.indexAnalyzer = indexAnalyzer;
            return this;
        }

        public Builder indexTemplateType(String indexTemplateType) {
            this.indexTemplateType = indexTemplateType;
            return this;
        }

        public Builder isWritable(boolean isWritable) {
            this.isWritable = isWritable;
            return this;
        }

        public Builder creationDate(DateTime creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public Builder retentionStrategyConfig(RetentionStrategyConfig retentionStrategyConfig) {
            this.retentionStrategyConfig = retentionStrategyConfig;
            return this;
        }

        public Builder fieldRestrictions(Map<String, Set<String>> fieldRestrictions) {
            this.fieldRestrictions = fieldRestrictions;
            return this;
        }

        public Builder dataTieringConfig(DataTieringConfig dataTieringConfig) {
            this.dataTieringConfig = dataTieringConfig;
            return this;
        }

        public IndexSetConfig build() {
            if (title == null || indexPrefix == null || creationDate == null) {
                throw new IllegalStateException("An index set needs a title, an index prefix and a creation date");
            }
            return new IndexSetConfig(id, title, description, indexPrefix, shards, replicas, indexAnalyzer,
                    Optional.ofNullable(indexTemplateType), isWritable, creationDate, retentionStrategyConfig,
                    fieldRestrictions, dataTieringConfig, scope, isRegular, indexTemplateName);
        }
    }
}
