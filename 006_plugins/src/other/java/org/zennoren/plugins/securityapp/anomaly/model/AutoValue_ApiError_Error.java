/*
 * Immutable value for one error entry. type and reason are required, and five fields are optional,
 * one of them a list of further entries of the same type, so entries can nest to any depth. The
 * nested Builder rejects a null type or reason at the setter, and build() names every one still
 * unset. The other setters accept null. equals, hashCode and toString recurse through rootCauses
 * via the list's own methods, so nested entries are compared, hashed and printed in full.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_ApiError_Error extends ApiError.Error {

    /**
     * Shares the reference given to the builder; later changes made to that list are visible here.
     */
    private final List<ApiError.Error> rootCauses;
    private final String type;
    private final String reason;
    private final String index;
    private final String indexUuid;
    private final String resourceId;
    private final String resourceType;

    /**
     * Private; reached only through Builder.build(), which has checked type and reason.
     */
    private AutoValue_ApiError_Error(
            @Nullable List<ApiError.Error> rootCauses,
            String type,
            String reason,
            @Nullable String index,
            @Nullable String indexUuid,
            @Nullable String resourceId,
            @Nullable String resourceType) {
        this.rootCauses = rootCauses;
        this.type = type;
        this.reason = reason;
        this.index = index;
        this.indexUuid = indexUuid;
        this.resourceId = resourceId;
        this.resourceType = resourceType;
    }

    /**
     * Bound to the JSON key "root_cause"; with no NON_NULL rule here, a null list is written or
     * skipped as the mapper is configured.
     */
    @JsonProperty("root_cause")
    @Nullable
    @Override
    public List<ApiError.Error> rootCauses() {
        return rootCauses;
    }

    @JsonProperty("type")
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("reason")
    @Override
    public String reason() {
        return reason;
    }

    @JsonProperty("index")
    @Nullable
    @Override
    public String index() {
        return index;
    }

    @JsonProperty("index_uuid")
    @Nullable
    @Override
    public String indexUuid() {
        return indexUuid;
    }

    /**
     * Jackson takes "resource.id" as one literal key containing a dot, not as a nested object;
     * NON_NULL drops the key when the value is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("resource.id")
    @Nullable
    @Override
    public String resourceId() {
        return resourceId;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("resource.type")
    @Nullable
    @Override
    public String resourceType() {
        return resourceType;
    }

    @Override
    public String toString() {
        return "Error{"
                + "rootCauses=" + rootCauses + ", "
                + "type=" + type + ", "
                + "reason=" + reason + ", "
                + "index=" + index + ", "
                + "indexUuid=" + indexUuid + ", "
                + "resourceId=" + resourceId + ", "
                + "resourceType=" + resourceType
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ApiError.Error) {
            ApiError.Error that = (ApiError.Error) o;
            // type and reason are compared directly since build() guarantees them, while the
            // optional fields use null-aware tests. Comparison goes through accessors, so any
            // ApiError.Error implementation with equal values matches.
            return (this.rootCauses == null ? that.rootCauses() == null : this.rootCauses.equals(that.rootCauses()))
                    && this.type.equals(that.type())
                    && this.reason.equals(that.reason())
                    && (this.index == null ? that.index() == null : this.index.equals(that.index()))
                    && (this.indexUuid == null ? that.indexUuid() == null : this.indexUuid.equals(that.indexUuid()))
                    && (this.resourceId == null ? that.resourceId() == null : this.resourceId.equals(that.resourceId()))
                    && (this.resourceType == null ? that.resourceType() == null : this.resourceType.equals(that.resourceType()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (rootCauses == null) ? 0 : this.rootCauses.hashCode();
        h$ *= 1000003;
        // type and reason need no null check because built instances always hold both.
        h$ ^= this.type.hashCode();
        h$ *= 1000003;
        h$ ^= this.reason.hashCode();
        h$ *= 1000003;
        h$ ^= (index == null) ? 0 : this.index.hashCode();
        h$ *= 1000003;
        h$ ^= (indexUuid == null) ? 0 : this.indexUuid.hashCode();
        h$ *= 1000003;
        h$ ^= (resourceId == null) ? 0 : this.resourceId.hashCode();
        h$ *= 1000003;
        h$ ^= (resourceType == null) ? 0 : this.resourceType.hashCode();
        return h$;
    }

    static final class Builder extends ApiError.Error.Builder {
        private List<ApiError.Error> rootCauses;
        private String type;
        private String reason;
        private String index;
        private String indexUuid;
        private String resourceId;
        private String resourceType;
        Builder() {
        }
        @Override
        public ApiError.Error.Builder rootCauses(List<ApiError.Error> rootCauses) {
            this.rootCauses = rootCauses;
            return this;
        }
        @Override
        public ApiError.Error.Builder type(String type) {
            // Throws before storing, so a rejected call leaves any earlier type in place; reason
            // below works the same way.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public ApiError.Error.Builder reason(String reason) {
            if (reason == null) {
                throw new NullPointerException("Null reason");
            }
            this.reason = reason;
            return this;
        }
        @Override
        public ApiError.Error.Builder index(String index) {
            // Null is accepted and clears an earlier value, as with the other optional setters.
            this.index = index;
            return this;
        }
        @Override
        public ApiError.Error.Builder indexUuid(String indexUuid) {
            this.indexUuid = indexUuid;
            return this;
        }
        @Override
        public ApiError.Error.Builder resourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }
        @Override
        public ApiError.Error.Builder resourceType(String resourceType) {
            this.resourceType = resourceType;
            return this;
        }
        @Override
        public ApiError.Error build() {
            // Names every unset required field; with both unset the message is "Missing required
            // properties: type reason", and with only reason unset it ends in " reason".
            String missing = "";
            if (this.type == null) {
                missing += " type";
            }
            if (this.reason == null) {
                missing += " reason";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Arguments must follow the constructor's order. Six neighbouring parameters are
            // String, so a swap would compile and silently mix values.
            return new AutoValue_ApiError_Error(
                    this.rootCauses,
                    this.type,
                    this.reason,
                    this.index,
                    this.indexUuid,
                    this.resourceId,
                    this.resourceType);
        }
    }
}
