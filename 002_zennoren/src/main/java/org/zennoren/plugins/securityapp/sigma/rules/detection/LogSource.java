/*
 * Names the logs a rule applies to through four optional strings: category, product, service and
 * definition. Each is @Nullable, so build() succeeds even with none set. Unlike its siblings it
 * declares no builder() or toBuilder(), so code outside Jackson starts from Builder.create().
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonDeserialize(builder = LogSource.Builder.class)
@AutoValue
public abstract class LogSource {
    /**
     * Public key constants shared by accessors and setters, so reading and writing use the same
     * JSON names.
     */
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_SERVICE = "service";
    public static final String FIELD_DEFINITION = "definition";

    @Nullable
    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();

    @Nullable
    @JsonProperty(FIELD_PRODUCT)
    public abstract String product();

    @Nullable
    @JsonProperty(FIELD_SERVICE)
    public abstract String service();

    @Nullable
    @JsonProperty(FIELD_DEFINITION)
    public abstract String definition();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);

        @JsonProperty(FIELD_PRODUCT)
        public abstract Builder product(String product);

        @JsonProperty(FIELD_SERVICE)
        public abstract Builder service(String service);

        @JsonProperty(FIELD_DEFINITION)
        public abstract Builder definition(String definition);

        public abstract LogSource build();

        /**
         * The single entry point for building one, used by Jackson as its creator.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LogSource.Builder();
        }
    }
}
