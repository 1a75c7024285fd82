package org.zennoren.enterprise.integrations.dataadapters.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import org.joda.time.DateTime;

/**
 * One stored lookup entry of a data adapter that keeps its feed in the database: the lookup key,
 * the record found for it, and when the feed last delivered it.
 */
@AutoValue
public abstract class LookupStorageDto {
    public static final String FIELD_KEY = "key";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_UPDATED_AT = "updated_at";

    @JsonProperty(FIELD_KEY)
    public abstract String key();

    @JsonProperty(FIELD_DATA)
    public abstract Object data();

    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    public static Builder builder() {
        return new AutoValue_LookupStorageDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder key(String key);

        public abstract Builder data(Object data);

        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract LookupStorageDto build();
    }
}
