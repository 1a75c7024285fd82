/*
 * Immutable payload of a widget summary request: the widget name, its configuration with type,
 * group-by fields and metrics, the tabular data as headers plus rows of strings, and an optional
 * description and context. When a Bean Validation validator checks the payload, it requires a
 * non-empty name and cascades validation into config and data.
 */
package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;

public record WidgetSummaryRequestPayload(
        @JsonProperty @NotEmpty String name,
        @JsonProperty @Valid WidgetConfig config,
        @JsonProperty @Valid WidgetData data,
        @JsonProperty Optional<String> description,
        @JsonProperty Optional<String> context
) {

    public record WidgetConfig(
            @JsonProperty String type,
            @JsonProperty List<GroupBy> groupBy,
            @JsonProperty List<Metric> metrics
    ) {

        public record GroupBy(
                @JsonProperty List<String> fields,
                String type
        ) {
        }

        public record Metric(
                @JsonProperty String function,
                @JsonProperty String name
        ) {
        }
    }

    public record WidgetData(
            @JsonProperty List<String> headers,
            @JsonProperty List<List<String>> rows
    ) {
    }
}
