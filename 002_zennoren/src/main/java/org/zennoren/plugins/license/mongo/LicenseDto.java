/*
 * Describes how a license is stored in MongoDB and read back through Jackson. The FIELD_ constants
 * give the document keys, and both the accessors and the Builder setters are annotated with them.
 * Reading a document goes through Builder.create(), then one setter per key, then build(), which
 * fails if a required field is missing. The nullable id() implements MongoEntity's id.
 */
package org.zennoren.plugins.license.mongo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored license: the raw token plus the fields taken from it that the service queries on.
 * "id" is the license's own id; "_id" is the document id.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = LicenseDto.Builder.class)
public abstract class LicenseDto implements MongoEntity {
    /**
     * Used on both the getters and the Builder setters, so the names written and the names read
     * stay in step. Renaming one breaks reading documents already stored.
     */
    public static final String FIELD_OBJECT_ID = "_id";
    public static final String FIELD_LICENSE_ID = "id";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_EXPIRATION_DATE = "expiration_date";
    public static final String FIELD_ISSUED_AT = "issued_at";
    public static final String FIELD_LICENSE = "license";
    public static final String FIELD_CONTRACT_ID = "contract_id";

    /**
     * Stored as a MongoDB ObjectId and exposed as its string form. It is null until a document id
     * exists.
     */
    @Id
    @ObjectId
    @Nullable
    @Override
    @JsonProperty(FIELD_OBJECT_ID)
    public abstract String id();

    @JsonProperty(FIELD_LICENSE_ID)
    public abstract String licenseId();

    @JsonProperty(FIELD_SUBJECT)
    public abstract String subject();

    @JsonProperty(FIELD_EXPIRATION_DATE)
    public abstract ZonedDateTime expirationDate();

    @JsonProperty(FIELD_ISSUED_AT)
    public abstract ZonedDateTime issuedAt();

    /**
     * The license token as it was installed.
     */
    @JsonProperty(FIELD_LICENSE)
    public abstract String license();

    @JsonProperty(FIELD_CONTRACT_ID)
    @Nullable
    public abstract String contractId();

    /**
     * Same as Builder.create(); nothing is preset, so all five required properties must be set
     * before build().
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseDto.Builder();
        }

        /**
         * Carries the same mapping annotations as the getter, so "_id" read from MongoDB lands
         * here as a string.
         */
        @Id
        @ObjectId
        @JsonProperty(FIELD_OBJECT_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_LICENSE_ID)
        public abstract Builder licenseId(String licenseId);

        @JsonProperty(FIELD_SUBJECT)
        public abstract Builder subject(String subject);

        @JsonProperty(FIELD_EXPIRATION_DATE)
        public abstract Builder expirationDate(ZonedDateTime expirationDate);

        @JsonProperty(FIELD_ISSUED_AT)
        public abstract Builder issuedAt(ZonedDateTime issuedAt);

        @JsonProperty(FIELD_LICENSE)
        public abstract Builder license(String license);

        @JsonProperty(FIELD_CONTRACT_ID)
        public abstract Builder contractId(@Nullable String contractId);

        /**
         * Throws IllegalStateException if licenseId, subject, expirationDate, issuedAt or license
         * is unset.
         */
        public abstract LicenseDto build();
    }
}
