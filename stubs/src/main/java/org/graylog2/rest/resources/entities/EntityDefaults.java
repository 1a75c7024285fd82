// Stand-in for the host server's entity list defaults: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The default sorting of an entity list. */
public record EntityDefaults(@JsonProperty("sort") Sorting sort) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Sorting sort;

        public Builder sort(Sorting sort) {
            this.sort = sort;
            return this;
        }

        public EntityDefaults build() {
            return new EntityDefaults(sort);
        }
    }
}
