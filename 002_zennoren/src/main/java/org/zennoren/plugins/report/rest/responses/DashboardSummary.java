/*
 * Summarizes a dashboard for JSON output, with its widgets and query titles grouped in maps keyed
 * by string.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

@AutoValue
@JsonAutoDetect
public abstract class DashboardSummary {
    @JsonProperty
    public abstract String id();

    @JsonProperty
    public abstract String title();

    @JsonProperty
    public abstract String searchId();

    @JsonProperty
    public abstract Map<String, Set<WidgetSummary>> widgets();

    @JsonProperty
    public abstract Map<String, Optional<String>> queryTitles();

    /**
     * The only factory. Arguments go to the constructor in declaration order: id, title, searchId,
     * widgets, queryTitles.
     */
    public static DashboardSummary create(String id, String title, String searchId,
                                          Map<String, Set<WidgetSummary>> widgets,
                                          Map<String, Optional<String>> queryTitles) {
        return new AutoValue_DashboardSummary(id, title, searchId, widgets, queryTitles);
    }
}
