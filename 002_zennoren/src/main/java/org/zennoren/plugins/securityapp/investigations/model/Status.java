/*
 * Stored status value: a nullable Mongo id plus the status text. DBStatusService reads and writes
 * it through this Builder.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import javax.annotation.Nullable;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The text is required, and it is what DBStatusService matches in getByValue and overwrites in
 * update. The id stays null until one is assigned.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Status.Builder.class)
/**
 * A status an investigation can be in, by its text ("Closed" is built in).
 */
public abstract class Status implements MongoEntity {
    @JsonProperty("id")
    @Id
    @ObjectId
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty("status")
    public abstract String status();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_Status.Builder();
        }

        @JsonProperty("id")
        @Id
        @ObjectId
        public abstract Builder id(@Nullable String id);

        @JsonProperty("status")
        public abstract Builder status(String status);

        public abstract Status build();
    }
}
