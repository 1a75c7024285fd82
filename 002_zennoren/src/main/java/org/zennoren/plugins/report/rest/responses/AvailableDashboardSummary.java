/*
 * Describes, for JSON output, a dashboard a report can draw on: its id, title, widget summaries,
 * optional owner, search id and last update time.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Each record component has its own JSON key, so searchId appears as "search_id" and lastUpdatedAt
 * as "last_updated_at".
 */
public record AvailableDashboardSummary(@JsonProperty("id") String id,
                                        @JsonProperty("title") String title,
                                        @JsonProperty("widgets") List<WidgetSummary> widgets,
                                        @JsonProperty("owner") Optional<String> owner,
                                        @JsonProperty("search_id") String searchId,
                                        @JsonProperty("last_updated_at") DateTime lastUpdatedAt) {

  /**
   * Passes the arguments straight to the canonical constructor in the same order, with no checks.
   */
  public static AvailableDashboardSummary create(String id,
                                                 String title,
                                                 List<WidgetSummary> widgets,
                                                 Optional<String> owner,
                                                 String searchId,
                                                 DateTime lastUpdatedAt) {
    return new AvailableDashboardSummary(id, title, widgets, owner, searchId, lastUpdatedAt);
  }
}
