/*
 * Immutable AutoValue implementation of the request. Jackson deserializes it by obtaining the
 * generated builder through the JsonCreator factory, filling it with the annotated setters, and
 * calling build.
 */
package org.zennoren.enterprise.integrations.salesforce.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SalesforceRequestImpl.Builder.class)
public abstract class SalesforceRequestImpl implements SalesforceRequest {

    /**
     * Same as Builder.create: both return a new, empty generated builder.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements SalesforceRequest.Builder<Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SalesforceRequestImpl.Builder();
        }

        public abstract SalesforceRequestImpl build();
    }
}
