// Stand-in for the host server's stored notification: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** A notification as stored: id, title, description and its type's configuration. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NotificationDto(@JsonProperty("id") @Nullable String id,
                              @JsonProperty("title") String title,
                              @JsonProperty("description") String description,
                              @JsonProperty("config") EventNotificationConfig config) {

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).config(config);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private EventNotificationConfig config;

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

        public Builder config(EventNotificationConfig config) {
            this.config = config;
            return this;
        }

        public NotificationDto build() {
            return new NotificationDto(id, title, description, config);
        }
    }
}
