/*
 * JSON body of license usage metrics: four required counts labelled current day, last 7, 30 and
 * 365 days, plus optional provisioning, percentage and depletion estimates.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

/**
 * NON_NULL drops each boxed component that is null from the output instead of writing null; the
 * four primitive counts can never be null, so they are written even when 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record LicenseMetricsResponse(
        @JsonProperty(value = "current_day", required = true) long currentDay,
        @JsonProperty(value = "last_7_days", required = true) long last7Days,
        @JsonProperty(value = "last_30_days", required = true) long last30Days,
        @JsonProperty(value = "last_365_days", required = true) long last365Days,
        @Nullable @JsonProperty("total_provisioned") Long totalProvisioned,
        @Nullable @JsonProperty("percent_remaining") Integer percentRemaining,
        @Nullable @JsonProperty("percent_usage_30_days") Integer percentUsageLast30Days,
        @Nullable @JsonProperty("estimated_days_to_depletion") Integer estDaysToDepletion,
        @Nullable @JsonProperty("estimated_depletion_date") ZonedDateTime estDepletionDate,
        @Nullable @JsonProperty("violations_last_30_days") Long violations30Days) {
}
