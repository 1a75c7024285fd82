/*
 * Defines the contract record stored in Mongo: its property accessors, the field-name constants
 * used for both the stored document and queries, and the Builder that creates instances and
 * through which Jackson reads documents. AutoValue_ContractDto implements the accessors and the
 * Builder. Callers start from builder() or toBuilder() and finish with build().
 */
package org.zennoren.plugins.license.drawdown.contract;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.api.claims.Entitlement;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * JsonDeserialize routes reading through the Builder, so a stored document missing a required
 * field fails in build() rather than producing a partial object.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = ContractDto.Builder.class)
public abstract class ContractDto implements MongoEntity {

    /**
     * These names are the stored keys, and ContractDbService queries token_subject through
     * FIELD_TOKEN_SUBJECT. Renaming a constant therefore changes both the stored shape and the
     * queries, while existing documents keep the old key.
     */
    public static final String FIELD_OBJECT_ID = "_id";
    public static final String FIELD_TOKEN_SUBJECT = "token_subject";
    public static final String FIELD_ACTIVATION_TOKEN = "activation_token";
    public static final String FIELD_ENTITLEMENTS_REMAINING = "entitlements_remaining";
    public static final String FIELD_LICENSE_IDS = "license_ids";
    public static final String FIELD_ENCRYPTED_KEYSTORE_VALUE = "encrypted_keystore_value";
    public static final String FIELD_ENCRYPTED_KEYSTORE_SALT = "encrypted_keystore_salt";
    public static final String FIELD_START_DATE = "start_date";
    public static final String FIELD_END_DATE = "end_date";
    public static final String FIELD_COMPANY_NAME = "company_name";

    /**
     * Nullable because a contract has no id until it is inserted; the method overrides the
     * accessor declared by MongoEntity.
     */
    @Id
    @ObjectId
    @Nullable
    @Override
    @JsonProperty(FIELD_OBJECT_ID)
    public abstract String id();

    @JsonProperty(FIELD_TOKEN_SUBJECT)
    public abstract String tokenSubject();

    @JsonProperty(FIELD_ACTIVATION_TOKEN)
    public abstract String activationToken();

    @JsonProperty(FIELD_ENTITLEMENTS_REMAINING)
    public abstract List<Entitlement> entitlementsRemaining();

    @JsonProperty(FIELD_LICENSE_IDS)
    public abstract List<String> licenseIds();

    /**
     * Both keystore fields may be null, and build() does not require them.
     */
    @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_VALUE)
    @Nullable
    public abstract String encryptedKeystoreValue();

    @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_SALT)
    @Nullable
    public abstract String encryptedKeystoreSalt();

    @JsonProperty(FIELD_START_DATE)
    public abstract ZonedDateTime startDate();

    @JsonProperty(FIELD_END_DATE)
    public abstract ZonedDateTime endDate();

    @JsonProperty(FIELD_COMPANY_NAME)
    public abstract String companyName();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_ContractDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this to get a fresh builder for each document it reads, then applies the
         * JsonProperty setters below by field name.
         */
        @JsonCreator
        public static ContractDto.Builder builder() {
            return new AutoValue_ContractDto.Builder();
        }

        @JsonProperty(FIELD_OBJECT_ID)
        public abstract ContractDto.Builder id(String id);

        @JsonProperty(FIELD_TOKEN_SUBJECT)
        public abstract Builder tokenSubject(String tokenSubject);

        @JsonProperty(FIELD_ACTIVATION_TOKEN)
        public abstract Builder activationToken(String tokenBase64);

        @JsonProperty(FIELD_LICENSE_IDS)
        public abstract Builder licenseIds(List<String> licenseIds);

        @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_VALUE)
        public abstract Builder encryptedKeystoreValue(String encryptedKeystoreValue);

        @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_SALT)
        public abstract Builder encryptedKeystoreSalt(String encryptedKeystoreSalt);

        @JsonProperty(FIELD_START_DATE)
        public abstract Builder startDate(ZonedDateTime startDate);

        @JsonProperty(FIELD_END_DATE)
        public abstract Builder endDate(ZonedDateTime endDate);

        @JsonProperty(FIELD_ENTITLEMENTS_REMAINING)
        public abstract Builder entitlementsRemaining(List<Entitlement> entitlementsRemaining);

        @JsonProperty(FIELD_COMPANY_NAME)
        public abstract Builder companyName(String companyName);

        /**
         * Throws IllegalStateException listing every required property that was never set.
         */
        public abstract ContractDto build();
    }


}
