// Stand-in for the host server's event definition: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/** A definition of events: what it is called, what it means, and how urgent its events are. */
public record EventDefinitionDto(@JsonProperty("id") @Nullable String id,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("priority") int priority,
                                 @JsonProperty("alert") boolean alert) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String title;
        private String description = "";
        private int priority = 2;
        private boolean alert;

        public Builder id(String id) {
            this.id = id;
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

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder alert(boolean alert) {
            this.alert = alert;
            return this;
        }

        public EventDefinitionDto build() {
            if (title == null) {
                throw new IllegalStateException("Missing required properties: title");
            }
            return new EventDefinitionDto(id, title, description, priority, alert);
        }
    }
}
