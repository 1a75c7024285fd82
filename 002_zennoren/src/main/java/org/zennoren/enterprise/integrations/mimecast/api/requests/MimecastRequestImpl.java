/*
 * An immutable request value whose code AutoValue generates, read by Jackson through its builder.
 * Jackson calls the annotated create method to get an empty generated builder, fills it, then
 * calls build, which this builder narrows to return MimecastRequestImpl.
 */
package org.zennoren.enterprise.integrations.mimecast.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = MimecastRequestImpl.Builder.class)
public abstract class MimecastRequestImpl implements MimecastRequest {

    /**
     * Does the same as Builder.create: each call gives a new, empty generated builder.
     */
    public static MimecastRequestImpl.Builder builder() {return MimecastRequestImpl.Builder.create();}

    @AutoValue.Builder
    public abstract static class Builder implements org.zennoren.enterprise.integrations.mimecast.api.requests.MimecastRequest.Builder<org.zennoren.enterprise.integrations.mimecast.api.requests.MimecastRequestImpl.Builder> {
        @JsonCreator
        public static org.zennoren.enterprise.integrations.mimecast.api.requests.MimecastRequestImpl.Builder create() {
            return new AutoValue_MimecastRequestImpl.Builder();
        }
        @Override
        public abstract org.zennoren.enterprise.integrations.mimecast.api.requests.MimecastRequestImpl build();
    }

}
