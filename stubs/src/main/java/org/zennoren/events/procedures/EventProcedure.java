// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** What to do when an event fires: a title, a description and the steps to follow. */
public record EventProcedure(@Id @ObjectId @JsonProperty("id") String id,
                             @JsonProperty("_scope") String scope,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("steps") List<EventProcedureStep> steps) implements MongoEntity {
    public EventProcedure {
        steps = steps == null ? List.of() : steps;
    }

    public Builder toBuilder() {
        return new Builder().id(id).scope(scope).title(title).description(description).steps(steps);
    }

    public static final class Builder {
        private String id;
        private String scope;
        private String title;
        private String description;
        private List<EventProcedureStep> steps;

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

        public Builder steps(List<EventProcedureStep> steps) {
            this.steps = steps;
            return this;
        }

        public EventProcedure build() {
            return new EventProcedure(id, scope, title, description, steps);
        }
    }
}
