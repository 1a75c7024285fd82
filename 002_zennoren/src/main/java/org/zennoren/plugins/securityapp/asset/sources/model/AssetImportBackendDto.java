/*
 * Stores one import of an asset source as a Mongo document and carries it through JSON. The
 * compact constructor gives every instance a schedule. The builder and toBuilder both go through
 * that constructor, so copies keep the same guarantee. validate hands the config's own checks to
 * the inherited validate, and toView turns the record into the REST view with the schedule
 * interval given in hours.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSyncEntity;
import org.zennoren.plugins.securityapp.asset.scheduling.ScheduledImportConfig;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportBackendView;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;

/**
 * A stored import of an asset source: what it fetches (config), the category and priority its
 * assets get, and when it syncs on its own.
 */
public record AssetImportBackendDto(@Id @ObjectId @JsonProperty(FIELD_ID) @Nullable String id,
                                    @JsonProperty(FIELD_TITLE) String title,
                                    @JsonProperty(FIELD_DESCRIPTION) @Nullable String description,
                                    @JsonProperty(FIELD_CATEGORY) @Nullable List<String> category,
                                    @JsonProperty(FIELD_PRIORITY) @Nullable Integer priority,
                                    @JsonProperty(FIELD_SCHEDULED_CONFIG) ScheduledImportConfig scheduledConfig,
                                    @JsonProperty(FIELD_CONFIG) AssetImportBackendConfig config,
                                    @JsonProperty(FIELD_ASSET_SOURCE_ID) String assetSourceId,
                                    @JsonProperty(FIELD_CREATED_AT) @Nullable DateTime createdAt,
                                    @JsonProperty(FIELD_UPDATED_AT) @Nullable DateTime updatedAt,
                                    @JsonProperty(FIELD_LAST_IMPORTED_AT) @Nullable DateTime lastImportedAt)
        implements MongoEntity, AssetSyncEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_PRIORITY = "priority";
    /**
     * Holds the schedule, which is never null after construction.
     */
    public static final String FIELD_SCHEDULED_CONFIG = "scheduled_config";
    /**
     * Read polymorphically through the type property of AssetImportBackendConfig.
     */
    public static final String FIELD_CONFIG = "config";
    public static final String FIELD_ASSET_SOURCE_ID = "asset_source_id";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_LAST_IMPORTED_AT = "last_imported_at";

    /**
     * A stored import without a schedule is an unscheduled one.
     */
    @JsonCreator
    public AssetImportBackendDto {
        // For example, a document without scheduled_config, or a builder never given one, ends up
        // with ScheduledImportConfig.builder().build() instead of null. This lets toView read
        // scheduledConfig without a null check.
        if (scheduledConfig == null) {
            scheduledConfig = ScheduledImportConfig.builder().build();
        }
    }

    /**
     * A title and a usable config are needed, and an enabled schedule runs at most hourly.
     */
    public ValidationResult validate() {
        // A missing config is passed as null in place of its validate callback, together with the
        // message for that case.
        return validate(config == null ? null : config::validate, "An import configuration must be provided.");
    }

    @JsonIgnore
    public AssetImportBackendView toView() {
        // The view gets the interval as the hours that toHours returns, not as the interval
        // itself.
        return new AssetImportBackendView(id, title, description, category, priority,
                new ScheduledConfigView(scheduledConfig.enabled(), scheduledConfig.interval().toHours()),
                config, assetSourceId, createdAt, updatedAt, lastImportedAt);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field, so toBuilder().title(x).build() changes only the title.
     */
    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).category(category).priority(priority)
                .scheduledConfig(scheduledConfig).config(config).assetSourceId(assetSourceId)
                .createdAt(createdAt).updatedAt(updatedAt).lastImportedAt(lastImportedAt);
    }

    /**
     * Mutable and unchecked: every field starts null, and build does no validation beyond the
     * constructor's schedule default. Call validate on the result.
     */
    public static final class Builder {
        private String id;
        private String title;
        private String description;
        private List<String> category;
        private Integer priority;
        private ScheduledImportConfig scheduledConfig;
        private AssetImportBackendConfig config;
        private String assetSourceId;
        private DateTime createdAt;
        private DateTime updatedAt;
        private DateTime lastImportedAt;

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

        public Builder category(List<String> category) {
            this.category = category;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder scheduledConfig(ScheduledImportConfig scheduledConfig) {
            this.scheduledConfig = scheduledConfig;
            return this;
        }

        public Builder config(AssetImportBackendConfig config) {
            this.config = config;
            return this;
        }

        public Builder assetSourceId(String assetSourceId) {
            this.assetSourceId = assetSourceId;
            return this;
        }

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder lastImportedAt(DateTime lastImportedAt) {
            this.lastImportedAt = lastImportedAt;
            return this;
        }

        /**
         * Goes through the canonical constructor, so an unset schedule becomes the default one
         * here too.
         */
        public AssetImportBackendDto build() {
            return new AssetImportBackendDto(id, title, description, category, priority, scheduledConfig, config,
                    assetSourceId, createdAt, updatedAt, lastImportedAt);
        }
    }
}
