/*
 * Immutable asset response serialized with snake_case keys. Jackson builds it through create,
 * which passes all eleven values to the generated AutoValue class. Only category, priority and
 * importedFrom are marked nullable.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.joda.time.DateTime;

@JsonAutoDetect
@AutoValue
public abstract class AssetResponse {

    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("dn")
    public abstract String dn();

    @JsonProperty("category")
    @Nullable
    public abstract List<String> category();

    @JsonProperty("priority")
    @Nullable
    public abstract Integer priority();

    @JsonProperty("imported_from")
    @Nullable
    public abstract String importedFrom();

    @JsonProperty("details")
    public abstract AssetDetails details();

    /**
     * Not nullable, unlike the DTO's list, so a response needs at least an empty list.
     */
    @JsonProperty("vulnerabilities")
    public abstract List<AssetVulnerabilities> vulnerabilities();

    @JsonProperty("risk_score")
    public abstract double riskScore();

    @JsonProperty("risk_score_normalized")
    public abstract double normalizedRiskScore();

    @JsonCreator
    public static AssetResponse create(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("created_at") DateTime createdAt,
            @JsonProperty("dn") String dn,
            @JsonProperty("category") List<String> category,
            @JsonProperty("priority") Integer priority,
            @JsonProperty("imported_from") String importedFrom,
            @JsonProperty("details") AssetDetails details,
            @JsonProperty("vulnerabilities") List<AssetVulnerabilities> vulnerabilities,
            @JsonProperty("risk_score") Double riskScore,
            @JsonProperty("risk_score_normalized") Double normalizedRiskScore) {
        // The two scores arrive as boxed Double and are unboxed for the primitive fields, so a
        // missing or null score fails with NullPointerException. AutoValue also throws
        // NullPointerException for a null id, name, createdAt, dn, details or vulnerabilities.
        return new AutoValue_AssetResponse(id, name, createdAt, dn, category, priority, importedFrom, details, vulnerabilities, riskScore, normalizedRiskScore);
    }
}
