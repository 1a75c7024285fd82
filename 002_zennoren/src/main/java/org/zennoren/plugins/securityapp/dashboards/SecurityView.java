/*
 * Wraps a view in a record with its own document id, so it can be kept in Mongo apart from the
 * view itself. Jackson uses the record's canonical constructor. The Builder refuses to build
 * without both id and view.
 */
package org.zennoren.plugins.securityapp.dashboards;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.views.search.views.ViewDTO;

/**
 * A view shipped with the Security app, stored apart from the users' views under the id of its
 * content pack entity.
 */
public record SecurityView(@Id @ObjectId @JsonProperty("id") String id,
                           @JsonProperty("view") ViewDTO viewDto) implements MongoEntity {
    /**
     * Carries the JsonCreator mark so Jackson fills the record through this constructor, which
     * adds no checks.
     */
    @JsonCreator
    public SecurityView {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private ViewDTO viewDto;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder viewDto(ViewDTO viewDto) {
            this.viewDto = viewDto;
            return this;
        }

        /**
         * Unlike the constructor, build rejects a missing id or view with IllegalStateException.
         */
        public SecurityView build() {
            if (id == null || viewDto == null) {
                throw new IllegalStateException("A security view needs an id and a view");
            }
            return new SecurityView(id, viewDto);
        }
    }
}
