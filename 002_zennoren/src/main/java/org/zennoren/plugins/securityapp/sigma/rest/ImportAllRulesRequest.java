/*
 * Carries one set of rule settings that is applied to all rule files of a repository, read from
 * JSON. Jackson builds it through the nested Builder. Its create() method is marked @JsonCreator
 * and seeds empty streams, stream categories, notifications and filters, and turns cron scheduling
 * off. Each JSON key that is present then calls the matching setter, and build() checks the
 * result. Keys the class does not know are ignored on both the value and the builder.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.security.shares.EntityShareRequest;

/**
 * Imports every rule file of a Git repository with the same settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ImportAllRulesRequest.Builder.class)
@AutoValue
public abstract class ImportAllRulesRequest {
    /**
     * Required: create() gives id no default, so a request without it fails in build(), and an
     * explicit null is refused by the setter.
     */
    @JsonProperty("id")
    public abstract String id();

    @Nullable
    @JsonProperty("remediation_steps")
    public abstract String remediationSteps();

    @JsonProperty("streams")
    public abstract Set<String> streams();

    @JsonProperty("stream_categories")
    public abstract Set<String> streamCategories();

    @JsonProperty("notifications")
    public abstract Set<String> notifications();

    /**
     * Both schedule lengths are primitive longs with no default in create(), so build() rejects a
     * request that leaves either out.
     */
    @JsonProperty("search_within_ms")
    public abstract long searchWithinMs();

    @JsonProperty("execute_every_ms")
    public abstract long executeEveryMs();

    /**
     * Defaults to false from create(). The class does not tie this flag to cronExpression or
     * cronTimezone, which may stay null whatever it holds.
     */
    @JsonProperty("use_cron_scheduling")
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty("cron_expression")
    public abstract String cronExpression();

    @Nullable
    @JsonProperty("cron_timezone")
    public abstract String cronTimezone();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    /**
     * Optional rather than nullable: when share_request is absent the builder leaves it empty, and
     * the setter below takes the bare EntityShareRequest.
     */
    @JsonProperty("share_request")
    public abstract Optional<EntityShareRequest> shareRequest();

    /**
     * Uses the same starting point Jackson uses, so requests built in code and requests parsed
     * from JSON share the same defaults.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("remediation_steps")
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("stream_categories")
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty("notifications")
        public abstract Builder notifications(Set<String> notifications);

        @JsonProperty("search_within_ms")
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty("execute_every_ms")
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty("use_cron_scheduling")
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty("cron_expression")
        public abstract Builder cronExpression(String cronExpression);

        @JsonProperty("cron_timezone")
        public abstract Builder cronTimezone(String cronTimezone);

        @JsonProperty("filters")
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty("share_request")
        public abstract Builder shareRequest(EntityShareRequest shareRequest);

        public abstract ImportAllRulesRequest build();

        /**
         * Jackson calls this to get the builder it fills, so these defaults are what an omitted
         * key ends up as. For example,
         * {"id":"r","search_within_ms":60000,"execute_every_ms":60000} yields empty streams,
         * categories, notifications and filters, with cron off.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ImportAllRulesRequest.Builder()
                    .streams(Set.of())
                    .streamCategories(Set.of())
                    .notifications(Set.of())
                    .filters(List.of())
                    .useCronScheduling(false);
        }
    }
}
