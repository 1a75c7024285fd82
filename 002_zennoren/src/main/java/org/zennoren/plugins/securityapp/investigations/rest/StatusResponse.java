/*
 * Immutable JSON and MongoJack form of one status entry: its id, its status text and whether it is
 * the default. Jackson reads it through Builder by calling create(), then the @JsonProperty setter
 * for each key present, then build(). Unknown keys are skipped because of ignoreUnknown.
 * Builder.fromStatus seeds a builder from a Status model so code can turn stored statuses into
 * responses.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonDeserialize(builder = StatusResponse.Builder.class)
@AutoValue
public abstract class StatusResponse {
    public static final String FIELD_ID = "id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DEFAULT = "default";

    @ObjectId
    @Id
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_STATUS)
    public abstract String status();

    @JsonProperty(FIELD_DEFAULT)
    public abstract boolean isDefault();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(String status);

        @JsonProperty(FIELD_DEFAULT)
        public abstract Builder isDefault(boolean isDefault);

        public abstract StatusResponse build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_StatusResponse.Builder();
        }

        /**
         * Copies only id and status. isDefault is a required primitive, so the caller must set it
         * before build(), or building fails.
         */
        public static Builder fromStatus(Status status) {
            return StatusResponse.builder()
                    .id(status.id())
                    .status(status.status());
        }
    }
}
