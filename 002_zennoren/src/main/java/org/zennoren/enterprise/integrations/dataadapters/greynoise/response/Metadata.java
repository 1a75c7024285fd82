/*
 * Immutable holder for nine descriptive strings (country, country code, city, region,
 * organization, reverse DNS, ASN, category and operating system) read from JSON. Jackson does not
 * call a constructor. It creates the Builder named in @JsonDeserialize, calls the setter whose
 * @JsonProperty matches each key, then calls build(). Every property is @Nullable, so a missing
 * key leaves null and building still succeeds.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("Metadata")
@JsonDeserialize(builder = AutoValue_Metadata.Builder.class)
@AutoValue
public abstract class Metadata {
    /**
     * The FIELD_ names do not all equal the JSON keys: country, country_code and city are read
     * from source_country, source_country_code and source_city, while the other six names match
     * their keys exactly.
     */
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_REGION = "region";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_RDNS = "rdns";
    public static final String FIELD_ASN = "asn";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_OS = "os";

    /**
     * Starts an empty builder; since no property is required, calling build() with nothing set
     * gives a Metadata whose accessors all return null.
     */
    public static Builder builder() {
        return new AutoValue_Metadata.Builder();
    }

    @Nullable
    @JsonProperty("source_country")
    public abstract String country();

    @Nullable
    @JsonProperty("source_country_code")
    public abstract String countryCode();

    @Nullable
    @JsonProperty("source_city")
    public abstract String city();

    @Nullable
    @JsonProperty("region")
    public abstract String region();

    @Nullable
    @JsonProperty("organization")
    public abstract String organization();

    @Nullable
    @JsonProperty("rdns")
    public abstract String rdns();

    @Nullable
    @JsonProperty("asn")
    public abstract String asn();

    @Nullable
    @JsonProperty("category")
    public abstract String category();

    @Nullable
    @JsonProperty("os")
    public abstract String os();

    /**
     * Unknown JSON keys are skipped instead of failing the read, so extra fields in a response do
     * not break deserialization.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("source_country")
        public abstract Builder country(String country);

        @JsonProperty("source_country_code")
        public abstract Builder countryCode(String countryCode);

        @JsonProperty("source_city")
        public abstract Builder city(String city);

        @JsonProperty("region")
        public abstract Builder region(String region);

        @JsonProperty("organization")
        public abstract Builder organization(String organization);

        @JsonProperty("rdns")
        public abstract Builder rdns(String rdns);

        @JsonProperty("asn")
        public abstract Builder asn(String asn);

        @JsonProperty("category")
        public abstract Builder category(String category);

        @JsonProperty("os")
        public abstract Builder os(String os);

        public abstract Metadata build();

    }
}
