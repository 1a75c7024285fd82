package org.zennoren.plugins.forwarder.db;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.auto.value.AutoValue;

/**
 * {@link ForwarderInputCacheInvalidation} is an empty payload that signals invalidation
 * of the local cache of Forwarder inputs.
 */
@AutoValue
@JsonAutoDetect
public abstract class ForwarderInputCacheInvalidation {

    /**
     * Jackson builds the payload through this no-argument factory, because the payload carries no
     * fields.
     */
    @JsonCreator
    public static ForwarderInputCacheInvalidation create() {
        return new AutoValue_ForwarderInputCacheInvalidation();
    }

}
