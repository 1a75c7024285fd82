/*
 * Immutable model of the raw observation part of a JSON response: a list of scanned port and
 * protocol pairs, one HTTP block of paths and user agents, and lists of JA3 and HASSH fingerprints
 * each tied to a port. Jackson builds each level through the Builder named in its
 * @JsonDeserialize, calling setters matched by @JsonProperty and then build(). Nested Scan, Http,
 * JA3 and HASSH objects are therefore complete before they are handed to the outer builder.
 * Unknown keys are skipped at every level. The four top-level properties are nullable, but the
 * nested types are stricter.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("RawData")
@JsonDeserialize(builder = AutoValue_RawData.Builder.class)
@AutoValue
public abstract class RawData {

    /**
     * Each combined name is a prefix plus a plural suffix. For example, PREFIX_JA_3_FIELDS "ja3_"
     * followed by "fingerprints" gives FIELD_JA_3_FINGERPRINTS "ja3_fingerprints". Changing a
     * prefix without the matching combined constant breaks that equality.
     */
    public static final String FIELD_SCAN = "scan";
    public static final String FIELD_HTTP = "http";
    public static final String FIELD_JA_3 = "ja3";
    public static final String FIELD_HASSH = "hassh";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_PROTOCOL = "protocol";
    public static final String FIELD_PATHS = "paths";
    public static final String FIELD_USERAGENTS = "useragents";
    public static final String FIELD_FINGERPRINT = "fingerprint";
    public static final String PREFIX_SCAN_FIELDS = "scan_";
    public static final String PREFIX_HASSH_FIELDS = "hassh_";
    public static final String PREFIX_JA_3_FIELDS = "ja3_";
    public static final String FIELD_SCAN_PORTS = "scan_ports";
    public static final String FIELD_SCAN_PROTOCOLS = "scan_protocols";
    public static final String FIELD_HASSH_PORTS = "hassh_ports";
    public static final String FIELD_HASSH_FINGERPRINTS = "hassh_fingerprints";
    public static final String FIELD_JA_3_PORTS = "ja3_ports";
    public static final String FIELD_JA_3_FINGERPRINTS = "ja3_fingerprints";

    /**
     * A null list means the key was absent, while an empty JSON array gives an empty list, so
     * callers must handle both cases.
     */
    @Nullable
    @JsonProperty("scan")
    public abstract List<Scan> scan();

    @Nullable
    @JsonProperty("http")
    public abstract Http http();

    @Nullable
    @JsonProperty("ja3")
    public abstract List<JA3> ja3();

    @Nullable
    @JsonProperty("hassh")
    public abstract List<HASSH> hassh();

    /**
     * Scan, Http, JA3 and HASSH declare no such factory; only this outer type offers one.
     */
    public static Builder builder() {
        return new AutoValue_RawData.Builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("scan")
        public abstract Builder scan(List<Scan> scan);

        @JsonProperty("http")
        public abstract Builder http(Http http);

        @JsonProperty("ja3")
        public abstract Builder ja3(List<JA3> ja3);

        @JsonProperty("hassh")
        public abstract Builder hassh(List<HASSH> hassh);

        public abstract RawData build();

    }

    @JsonAutoDetect
    @JsonTypeName("Scan")
    @JsonDeserialize(builder = AutoValue_RawData_Scan.Builder.class)
    @AutoValue
    public static abstract class Scan {

        @JsonProperty("port")
        public abstract int port();

        @JsonProperty("protocol")
        public abstract String protocol();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {

            @JsonProperty("port")
            public abstract Builder port(int port);

            @JsonProperty("protocol")
            public abstract Builder protocol(String protocol);

            public abstract Scan build();

        }
    }

    /**
     * The JSON keys are the singular "path" and "useragent" while the accessors are plural. Both
     * lists are nullable, so either key may be absent.
     */
    @JsonAutoDetect
    @JsonTypeName("Http")
    @JsonDeserialize(builder = AutoValue_RawData_Http.Builder.class)
    @AutoValue
    public static abstract class Http {

        @Nullable
        @JsonProperty("path")
        public abstract List<String> paths();

        @Nullable
        @JsonProperty("useragent")
        public abstract List<String> userAgents();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {

            @JsonProperty("path")
            public abstract Builder paths(List<String> paths);

            @JsonProperty("useragent")
            public abstract Builder userAgents(List<String> userAgents);

            public abstract Http build();

        }
    }

    /**
     * Each entry pairs a fingerprint with the port it was seen on. Both are required, so an entry
     * lacking either fails the read; the HASSH type below follows the same rule.
     */
    @JsonAutoDetect
    @JsonTypeName("JA3")
    @JsonDeserialize(builder = AutoValue_RawData_JA3.Builder.class)
    @AutoValue
    public static abstract class JA3 {

        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {

            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(int port);

            public abstract JA3 build();

        }
    }

    @JsonAutoDetect
    @JsonTypeName("HASSH")
    @JsonDeserialize(builder = AutoValue_RawData_HASSH.Builder.class)
    @AutoValue
    public static abstract class HASSH {

        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {

            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(int port);

            public abstract HASSH build();

        }
    }
}
