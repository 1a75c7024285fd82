/*
 * Two-field value that Jackson builds from JSON through create and that fromDropwizardResult fills
 * from a metrics health-check result.
 */
package org.zennoren.forwarder.rest.models.healthcheck;

import com.codahale.metrics.health.HealthCheck;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The outcome of one health check: healthy or not, with the check's message if it gave one.
 */
@JsonAutoDetect
@AutoValue
public abstract class CheckResult {
    @JsonProperty("healthy")
    public abstract boolean healthy();

    @JsonProperty("message")
    @Nullable
    public abstract String message();

    @JsonCreator
    public static CheckResult create(@JsonProperty("healthy") boolean healthy, @JsonProperty("message") @Nullable String message) {
        return new AutoValue_CheckResult(healthy, message);
    }

    /**
     * Copies isHealthy and getMessage; getMessage may be null, which message allows.
     */
    public static CheckResult fromDropwizardResult(HealthCheck.Result result) {
        return create(result.isHealthy(), result.getMessage());
    }
}
