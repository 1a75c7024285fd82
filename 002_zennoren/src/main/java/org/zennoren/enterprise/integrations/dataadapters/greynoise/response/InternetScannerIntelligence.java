/*
 * Describes the internet-scanner section of a lookup result: a found flag, classification and
 * sighting times, actor, tags, CVE list, spoofable/VPN/Tor flags, metadata and raw observation
 * data. Jackson builds it through the nested Builder. The Builder's create() delegates to
 * builder(), which presets the four flags to false and ignores unknown keys. Nested tags and raw
 * data are built by the Tag and RawData builders.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("InternetScannerIntelligence")
@JsonDeserialize(builder = InternetScannerIntelligence.Builder.class)
@AutoValue
public abstract class InternetScannerIntelligence {

    public static final String FIELD_SEEN = "seen";
    public static final String FIELD_CLASSIFICATION = "classification";
    public static final String FIELD_FIRST_SEEN = "first_seen";
    public static final String FIELD_LAST_SEEN = "last_seen";
    public static final String FIELD_ACTOR = "actor";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_SPOOFABLE = "spoofable";
    public static final String FIELD_CVE = "cve";
    public static final String FIELD_VPN = "vpn";
    public static final String FIELD_VPN_SERVICE = "vpn_service";
    public static final String FIELD_TOR = "tor";

    /**
     * Because the preset comes first, a later setter call or JSON key overrides it, and any flag
     * missing from the input stays false.
     */
    public static Builder builder() {
        // Flags default to false when absent from the response
        return new AutoValue_InternetScannerIntelligence.Builder()
                .found(false)
                .spoofable(false)
                .vpn(false)
                .tor(false);
    }

    @JsonProperty("found")
    public abstract boolean found();
    @JsonProperty(FIELD_CLASSIFICATION)
    @Nullable
    public abstract String classification();
    @JsonProperty(FIELD_FIRST_SEEN)
    @Nullable
    public abstract String firstSeen();
    @JsonProperty(FIELD_LAST_SEEN)
    @Nullable
    public abstract String lastSeen();
    @JsonProperty(FIELD_ACTOR)
    @Nullable
    public abstract String actor();
    @JsonProperty(FIELD_TAGS)
    @Nullable
    public abstract List<Tag> tags();
    /**
     * The accessor type is boxed Boolean while the setter takes a primitive. When built through
     * builder() or create(), the value is therefore never null.
     */
    @JsonProperty(FIELD_SPOOFABLE)
    @Nullable
    public abstract Boolean spoofable();
    /**
     * This reads from the literal key "cves", not from a FIELD_ constant.
     */
    @JsonProperty("cves")
    @Nullable
    public abstract List<String> cves();
    @JsonProperty(FIELD_VPN)
    @Nullable
    public abstract Boolean vpn();
    @JsonProperty(FIELD_VPN_SERVICE)
    @Nullable
    public abstract String vpnService();
    @JsonProperty(FIELD_TOR)
    @Nullable
    public abstract Boolean tor();

    /**
     * Keyed by the literal "metadata". An absent key leaves it null.
     */
    @JsonProperty("metadata")
    @Nullable
    public abstract Metadata metadata();

    /**
     * Reads the "raw_data" object. Every RawData part is optional, so a partial object still
     * builds.
     */
    @JsonProperty("raw_data")
    @Nullable
    public abstract RawData rawData();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson starts here, so the flag defaults from builder() also apply to parsed JSON.
         */
        @JsonCreator
        public static Builder create() {
            return InternetScannerIntelligence.builder();
        }

        @JsonProperty("found")
        public abstract Builder found(boolean b);
        @JsonProperty(FIELD_CLASSIFICATION)
        public abstract Builder classification(String c);
        @JsonProperty(FIELD_FIRST_SEEN)
        public abstract Builder firstSeen(String fs);
        @JsonProperty(FIELD_LAST_SEEN)
        public abstract Builder lastSeen(String ls);
        @JsonProperty(FIELD_ACTOR)
        public abstract Builder actor(String a);
        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<Tag> tags);

        @JsonProperty(FIELD_SPOOFABLE)
        public abstract Builder spoofable(boolean spoofable);
        @JsonProperty("cves")
        public abstract Builder cves(List<String> cves);
        @JsonProperty(FIELD_VPN)
        public abstract Builder vpn(boolean vpn);
        @JsonProperty(FIELD_VPN_SERVICE)
        public abstract Builder vpnService(String vpnService);
        @JsonProperty(FIELD_TOR)
        public abstract Builder tor (boolean tor);

        @JsonProperty("metadata")
        public abstract Builder metadata(Metadata metadata);
        @JsonProperty("raw_data")
        public abstract Builder rawData(RawData rawData);

        /**
         * Runs after Jackson has applied all present keys. Fields without a default and missing
         * from the input stay null.
         */
        public abstract InternetScannerIntelligence build();
    }
}
