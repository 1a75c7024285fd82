// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.events.event.EventDto;

/** One step of an event procedure: what to do (title, description) and the action that helps do it. */
public record EventProcedureStep(@Id @ObjectId @JsonProperty("id") String id,
                                 @JsonProperty("_scope") String scope,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("action") ActionDto action) implements MongoEntity {
    private static final String ALERTS_PATH = "/alerts";

    public Builder toBuilder() {
        return new Builder().id(id).scope(scope).title(title).description(description).action(action);
    }

    /**
     * The server-relative link the step's action leads to, for the given event (or none): the
     * link of a link action, the dashboard, the search, or the alerts page of the event.
     */
    @JsonIgnore
    public URIBuilder getLink(EventDto event) {
        try {
            final ActionConfig config = action == null ? null : action.config();
            if (config instanceof Link.Config link) {
                return new URIBuilder(link.link());
            }
            if (config instanceof GoToDashboard.Config dashboard) {
                final URIBuilder builder = new URIBuilder().setPath("/dashboards/" + dashboard.dashboardId());
                dashboard.parameters().forEach(builder::addParameter);
                return builder;
            }
            if (config instanceof PerformSearch.Config search) {
                final URIBuilder builder = new URIBuilder().setPath(search.savedSearch() == null ? "/search" : "/search/" + search.savedSearch());
                if (search.query() != null) {
                    builder.addParameter("q", search.query());
                }
                if (!search.streams().isEmpty()) {
                    builder.addParameter("streams", String.join(",", search.streams()));
                }
                search.parameters().forEach(builder::addParameter);
                return builder;
            }
            final URIBuilder builder = new URIBuilder().setPath(ALERTS_PATH);
            if (event != null) {
                builder.addParameter("query", "id:" + event.id());
            }
            return builder;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid link of step " + id, e);
        }
    }

    public static final class Builder {
        private String id;
        private String scope;
        private String title;
        private String description;
        private ActionDto action;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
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

        public Builder action(ActionDto action) {
            this.action = action;
            return this;
        }

        public EventProcedureStep build() {
            return new EventProcedureStep(id, scope, title, description, action);
        }
    }
}
