/*
 * Immutable value holding the fields of a delete-detector reply, each bound by Jackson to the JSON
 * key named in its accessor's annotation. Instances come only from the nested Builder. Its setters
 * reject null at once, and its build() names every unset field before it calls the private
 * constructor, so every field of a built object is non-null. For that reason equals, hashCode and
 * toString read the fields directly without null guards. equals compares through the accessors of
 * any DeleteDetectorResponse, not just this class.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DeleteDetectorResponse extends DeleteDetectorResponse {

    /**
     * Final fields set once in the constructor; none is null because the constructor is reached
     * only through Builder.build().
     */
    private final String id;
    private final String index;
    private final String type;
    private final Integer version;
    private final String result;
    private final Boolean forcedRefresh;
    private final Shards shards;
    private final Integer sequenceNumber;
    private final Integer primaryTerm;

    /**
     * Private: its only caller is Builder.build(), which has already checked all nine arguments,
     * so no checks are repeated here.
     */
    private AutoValue_DeleteDetectorResponse(
            String id,
            String index,
            String type,
            Integer version,
            String result,
            Boolean forcedRefresh,
            Shards shards,
            Integer sequenceNumber,
            Integer primaryTerm) {
        this.id = id;
        this.index = index;
        this.type = type;
        this.version = version;
        this.result = result;
        this.forcedRefresh = forcedRefresh;
        this.shards = shards;
        this.sequenceNumber = sequenceNumber;
        this.primaryTerm = primaryTerm;
    }

    /**
     * Jackson reads and writes this accessor under the key "_id"; each accessor below maps the
     * same way to the key in its own annotation.
     */
    @JsonProperty("_id")
    @Override
    public String id() {
        return id;
    }

    @JsonProperty("_index")
    @Override
    public String index() {
        return index;
    }

    @JsonProperty("_type")
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("_version")
    @Override
    public Integer version() {
        return version;
    }

    @JsonProperty("result")
    @Override
    public String result() {
        return result;
    }

    @JsonProperty("forced_refresh")
    @Override
    public Boolean forcedRefresh() {
        return forcedRefresh;
    }

    @JsonProperty("_shards")
    @Override
    public Shards shards() {
        return shards;
    }

    @JsonProperty("_seq_no")
    @Override
    public Integer sequenceNumber() {
        return sequenceNumber;
    }

    @JsonProperty("_primary_term")
    @Override
    public Integer primaryTerm() {
        return primaryTerm;
    }

    /**
     * Lists all nine fields in declaration order, e.g. "DeleteDetectorResponse{id=abc, index=...,
     * ...}"; shards prints through its own toString.
     */
    @Override
    public String toString() {
        return "DeleteDetectorResponse{"
                + "id=" + id + ", "
                + "index=" + index + ", "
                + "type=" + type + ", "
                + "version=" + version + ", "
                + "result=" + result + ", "
                + "forcedRefresh=" + forcedRefresh + ", "
                + "shards=" + shards + ", "
                + "sequenceNumber=" + sequenceNumber + ", "
                + "primaryTerm=" + primaryTerm
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any DeleteDetectorResponse qualifies, so another implementation with the same accessor
        // values compares equal. This side's fields are non-null, so the equals calls cannot
        // throw, and a null accessor on the other side just yields false.
        if (o instanceof DeleteDetectorResponse) {
            DeleteDetectorResponse that = (DeleteDetectorResponse) o;
            return this.id.equals(that.id())
                    && this.index.equals(that.index())
                    && this.type.equals(that.type())
                    && this.version.equals(that.version())
                    && this.result.equals(that.result())
                    && this.forcedRefresh.equals(that.forcedRefresh())
                    && this.shards.equals(that.shards())
                    && this.sequenceNumber.equals(that.sequenceNumber())
                    && this.primaryTerm.equals(that.primaryTerm());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 1000003 and XORs in one field's hash, so field
        // order changes the result and int overflow wraps silently; after the first field h$ is
        // 1000003 ^ id.hashCode().
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.id.hashCode();
        h$ *= 1000003;
        h$ ^= this.index.hashCode();
        h$ *= 1000003;
        h$ ^= this.type.hashCode();
        h$ *= 1000003;
        h$ ^= this.version.hashCode();
        h$ *= 1000003;
        h$ ^= this.result.hashCode();
        h$ *= 1000003;
        h$ ^= this.forcedRefresh.hashCode();
        h$ *= 1000003;
        h$ ^= this.shards.hashCode();
        h$ *= 1000003;
        h$ ^= this.sequenceNumber.hashCode();
        h$ *= 1000003;
        h$ ^= this.primaryTerm.hashCode();
        return h$;
    }

    /**
     * Mutable collector whose fields start null; null is how build() tells that a property was
     * never set.
     */
    static final class Builder extends DeleteDetectorResponse.Builder {
        private String id;
        private String index;
        private String type;
        private Integer version;
        private String result;
        private Boolean forcedRefresh;
        private Shards shards;
        private Integer sequenceNumber;
        private Integer primaryTerm;
        Builder() {
        }
        @Override
        public DeleteDetectorResponse.Builder id(String id) {
            // The throw happens before anything is stored, so a rejected call leaves any earlier
            // id in place; every setter in this builder follows the same rule.
            if (id == null) {
                throw new NullPointerException("Null id");
            }
            this.id = id;
            // Returning this lets calls chain, e.g. builder.id(x).index(y) ... .build().
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder index(String index) {
            if (index == null) {
                throw new NullPointerException("Null index");
            }
            this.index = index;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder version(Integer version) {
            if (version == null) {
                throw new NullPointerException("Null version");
            }
            this.version = version;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder result(String result) {
            if (result == null) {
                throw new NullPointerException("Null result");
            }
            this.result = result;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder forcedRefresh(Boolean forcedRefresh) {
            if (forcedRefresh == null) {
                throw new NullPointerException("Null forcedRefresh");
            }
            this.forcedRefresh = forcedRefresh;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder shards(Shards shards) {
            if (shards == null) {
                throw new NullPointerException("Null shards");
            }
            this.shards = shards;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder sequenceNumber(Integer sequenceNumber) {
            if (sequenceNumber == null) {
                throw new NullPointerException("Null sequenceNumber");
            }
            this.sequenceNumber = sequenceNumber;
            return this;
        }
        @Override
        public DeleteDetectorResponse.Builder primaryTerm(Integer primaryTerm) {
            if (primaryTerm == null) {
                throw new NullPointerException("Null primaryTerm");
            }
            this.primaryTerm = primaryTerm;
            return this;
        }
        @Override
        public DeleteDetectorResponse build() {
            // Gathers the names of all unset fields rather than stopping at the first, each with a
            // leading space; with only version and shards unset, the message is "Missing required
            // properties: version shards".
            String missing = "";
            if (this.id == null) {
                missing += " id";
            }
            if (this.index == null) {
                missing += " index";
            }
            if (this.type == null) {
                missing += " type";
            }
            if (this.version == null) {
                missing += " version";
            }
            if (this.result == null) {
                missing += " result";
            }
            if (this.forcedRefresh == null) {
                missing += " forcedRefresh";
            }
            if (this.shards == null) {
                missing += " shards";
            }
            if (this.sequenceNumber == null) {
                missing += " sequenceNumber";
            }
            if (this.primaryTerm == null) {
                missing += " primaryTerm";
            }
            // An empty string here means all nine fields were set.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Arguments must follow the constructor's order. sequenceNumber and primaryTerm are
            // both Integer, and several fields are String, so swapping two of them would still
            // compile but store values in the wrong fields.
            return new AutoValue_DeleteDetectorResponse(
                    this.id,
                    this.index,
                    this.type,
                    this.version,
                    this.result,
                    this.forcedRefresh,
                    this.shards,
                    this.sequenceNumber,
                    this.primaryTerm);
        }
    }
}
