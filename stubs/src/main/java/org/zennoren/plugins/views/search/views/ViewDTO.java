// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.util.Map;
import java.util.Optional;

/** A saved search or dashboard: pages (one per query id) of widgets over one search. */
public record ViewDTO(@Id @ObjectId @JsonProperty("id") String id,
                      @JsonProperty("type") Type type,
                      @JsonProperty("title") String title,
                      @JsonProperty("search_id") String searchId,
                      @JsonProperty("owner") Optional<String> owner,
                      @JsonProperty("state") Map<String, ViewStateDTO> state,
                      @JsonProperty("last_updated_at") DateTime lastUpdatedAt) implements MongoEntity, ViewLike {
    public enum Type {
        SEARCH, DASHBOARD
    }

    public ViewDTO {
        owner = owner == null ? Optional.empty() : owner;
        state = state == null ? Map.of() : state;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** A copy with another state. */
    public static final class Builder {
        private final ViewDTO from;
        private Map<String, ViewStateDTO> state;
        private String searchId;

        private Builder(ViewDTO from) {
            this.from = from;
            this.state = from.state();
            this.searchId = from.searchId();
        }

        public Builder searchId(String searchId) {
            this.searchId = searchId;
            return this;
        }

        public Builder state(Map<String, ViewStateDTO> state) {
            this.state = state;
            return this;
        }

        public ViewDTO build() {
            return new ViewDTO(from.id(), from.type(), from.title(), searchId, from.owner(), state, from.lastUpdatedAt());
        }
    }

    @JsonIgnore
    public Optional<String> queryIdOfWidget(String widgetId) {
        return state.entrySet().stream()
                .filter(e -> e.getValue().widgets().stream().anyMatch(w -> w.id().equals(widgetId)))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    @JsonIgnore
    public Optional<ViewStateDTO> findQueryContainingWidgetId(String widgetId) {
        return queryIdOfWidget(widgetId).map(state::get);
    }

    @JsonIgnore
    public Optional<WidgetDTO> findWidgetById(String widgetId) {
        return state.values().stream()
                .flatMap(s -> s.widgets().stream())
                .filter(w -> w.id().equals(widgetId))
                .findFirst();
    }

    @JsonIgnore
    public Optional<WidgetPositionDTO> findPositionById(String widgetId) {
        return state.values().stream()
                .map(s -> s.positions().get(widgetId))
                .filter(p -> p != null)
                .findFirst();
    }
}
