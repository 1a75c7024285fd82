/*
 * Adds getX() accessors over the fields held by $AutoValue_AssetResponse, each returning what the
 * matching accessor returns. All are final and marked @JsonIgnore, so Jackson skips them and they
 * don't appear as extra properties when the response is serialized.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_AssetResponse extends $AutoValue_AssetResponse {

    /**
     * Hands all nine values to the parent unchanged; the order (no originalId, revision after
     * importedFrom) differs from AssetDto's, so callers must follow this signature.
     */
    AutoValue_AssetResponse(
            String id,
            String name,
            String dn,
            List<String> category,
            Integer priority,
            String importedFrom,
            Integer revision,
            DateTime revisionDate,
            AssetDetails details) {
        super(
                id,
                name,
                dn,
                category,
                priority,
                importedFrom,
                revision,
                revisionDate,
                details);
    }

    @JsonIgnore
    public final String getId() {
        return id();
    }

    @JsonIgnore
    public final String getName() {
        return name();
    }

    @JsonIgnore
    public final String getDn() {
        return dn();
    }

    @JsonIgnore
    @Nullable
    public final List<String> getCategory() {
        return category();
    }

    @JsonIgnore
    @Nullable
    public final Integer getPriority() {
        return priority();
    }

    @JsonIgnore
    @Nullable
    public final String getImportedFrom() {
        return importedFrom();
    }

    @JsonIgnore
    @Nullable
    public final Integer getRevision() {
        return revision();
    }

    @JsonIgnore
    @Nullable
    public final DateTime getRevisionDate() {
        return revisionDate();
    }

    @JsonIgnore
    public final AssetDetails getDetails() {
        return details();
    }
}
