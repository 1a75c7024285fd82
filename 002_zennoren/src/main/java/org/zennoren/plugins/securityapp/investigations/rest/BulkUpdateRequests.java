/*
 * JSON wrapper whose "requests" array is read into a list of BulkUpdateRequest entries, each
 * deserialized through that class's own builder. The list is required, so build() throws if the
 * key is absent.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@JsonDeserialize(builder = BulkUpdateRequests.Builder.class)
@AutoValue
public abstract class BulkUpdateRequests {

    @JsonProperty("requests")
    public abstract List<BulkUpdateRequest> requests();


    /**
     * Has no static builder() shortcut, so code must start from Builder.create(), as Jackson does.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("requests")
        public abstract Builder requests(List<BulkUpdateRequest> requests);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_BulkUpdateRequests.Builder();
        }

        public abstract BulkUpdateRequests build();
    }
}
