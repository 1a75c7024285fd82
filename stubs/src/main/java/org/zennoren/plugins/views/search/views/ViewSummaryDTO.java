// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A saved search or dashboard without its state: id, type, title, search and owner. */
public record ViewSummaryDTO(@JsonProperty("id") String id,
                             @JsonProperty("type") ViewDTO.Type type,
                             @JsonProperty("title") String title,
                             @JsonProperty("search_id") String searchId,
                             @JsonProperty("owner") String owner) {
    public static ViewSummaryDTO of(ViewDTO view) {
        return new ViewSummaryDTO(view.id(), view.type(), view.title(), view.searchId(), view.owner().orElse(null));
    }
}
