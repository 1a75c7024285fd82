/*
 * Top-level shape of an IP lookup result: the IP string plus optional internet-scanner and
 * business-service sections. Jackson deserializes it through the concrete builder named in
 * @JsonDeserialize and skips unknown keys. Each nested section is parsed by that section's own
 * builder.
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
@JsonTypeName("IPv3Response")
@JsonDeserialize(builder = AutoValue_IPv3Response.Builder.class)
@AutoValue
public abstract class IPv3Response {
    public static final String FIELD_IP = "ip";
    public static final String FIELD_INTERNET_SCANNER_INTELLIGENCE = "internet_scanner_intelligence";
    public static final String FIELD_BUSINESS_SERVICE_INTELLIGENCE = "business_service_intelligence";

    /**
     * Unlike the section types, this sets no defaults, so every required value must come from the
     * caller or the JSON.
     */
    public static Builder builder() {
        return new AutoValue_IPv3Response.Builder();
    }

    @JsonProperty(FIELD_IP)
    public abstract String ip();
    /**
     * Either section may be absent. Callers must check for null before reading the section's
     * fields.
     */
    @JsonProperty(FIELD_INTERNET_SCANNER_INTELLIGENCE)
    @Nullable
    public abstract InternetScannerIntelligence internetScannerIntelligence();
    @JsonProperty(FIELD_BUSINESS_SERVICE_INTELLIGENCE)
    @Nullable
    public abstract BusinessServiceIntelligence businessServiceIntelligence();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_IP)
        public abstract Builder ip(String ip);
        @JsonProperty(FIELD_INTERNET_SCANNER_INTELLIGENCE)
        public abstract Builder internetScannerIntelligence(InternetScannerIntelligence isi);
        @JsonProperty(FIELD_BUSINESS_SERVICE_INTELLIGENCE)
        public abstract Builder businessServiceIntelligence(BusinessServiceIntelligence bsi);

        public abstract IPv3Response build();
    }
}
