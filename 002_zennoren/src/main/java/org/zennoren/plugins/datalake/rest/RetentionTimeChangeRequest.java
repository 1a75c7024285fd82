package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

/**
 * Request body for overriding the global retention time of one stream's Data Lake data.
 */
public record RetentionTimeChangeRequest(@JsonProperty("retention_time") Duration retentionTime) {
}
