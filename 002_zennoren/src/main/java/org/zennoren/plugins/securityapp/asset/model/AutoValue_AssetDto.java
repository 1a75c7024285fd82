/*
 * Immutable value holder for an asset record, carrying identity, optional metadata,
 * vulnerabilities and four numeric scores, with the Jackson name for each property on its accessor
 * and the id mapped by MongoJack to the document key as an ObjectId. Instances come only from the
 * nested Builder, either started empty or through toBuilder, which copies every property of an
 * existing asset so single fields can be changed. The builder does all the null and completeness
 * checks, so the private constructor stores its arguments as given. equals, hashCode and toString
 * all cover the eighteen properties in one fixed order.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Final implementation of AssetDto whose fields are set once in the constructor and never
 * reassigned.
 */
@SuppressWarnings("Nullness")
final class AutoValue_AssetDto extends AssetDto {

  private final @Nullable String id;

  private final String originalId;

  private final String name;

  private final DateTime createdAt;

  private final @Nullable Integer revision;

  private final @Nullable DateTime revisionDate;

  private final @Nullable String dn;

  private final @Nullable String sourceAssetId;

  private final @Nullable List<String> category;

  private final @Nullable Integer priority;

  private final @Nullable String importedFrom;

  private final @Nullable List<AssetVulnerabilities> vulnerabilities;

  private final AssetDetails details;

  private final double riskScore;

  private final double normalizedRiskScore;

  private final double highestRiskScore;

  private final Set<String> riskEventDefinitionIds;

  private final double vulnerabilityFactor;

  /**
   * Private, so Builder.build is the only caller; it checks nothing itself and relies on build
   * having already rejected null required references and unset scores.
   */
  private AutoValue_AssetDto(
      @Nullable String id, 
      String originalId, 
      String name, 
      DateTime createdAt, 
      @Nullable Integer revision, 
      @Nullable DateTime revisionDate, 
      @Nullable String dn, 
      @Nullable String sourceAssetId, 
      @Nullable List<String> category, 
      @Nullable Integer priority, 
      @Nullable String importedFrom, 
      @Nullable List<AssetVulnerabilities> vulnerabilities, 
      AssetDetails details, 
      double riskScore, 
      double normalizedRiskScore, 
      double highestRiskScore, 
      Set<String> riskEventDefinitionIds, 
      double vulnerabilityFactor) {
    this.id = id;
    this.originalId = originalId;
    this.name = name;
    this.createdAt = createdAt;
    this.revision = revision;
    this.revisionDate = revisionDate;
    this.dn = dn;
    this.sourceAssetId = sourceAssetId;
    this.category = category;
    this.priority = priority;
    this.importedFrom = importedFrom;
    this.vulnerabilities = vulnerabilities;
    this.details = details;
    this.riskScore = riskScore;
    this.normalizedRiskScore = normalizedRiskScore;
    this.highestRiskScore = highestRiskScore;
    this.riskEventDefinitionIds = riskEventDefinitionIds;
    this.vulnerabilityFactor = vulnerabilityFactor;
  }

  @JsonProperty(value = "id") @Id @ObjectId @Override public @Nullable String id() { return id; }

  @JsonProperty(value = "orig_id") @Override public String originalId() { return originalId; }

  @JsonProperty(value = "name") @Override public String name() { return name; }

  @JsonProperty(value = "created_at") @Override public DateTime createdAt() { return createdAt; }

  /**
   * Although marked for removal, revision and revisionDate still take part in serialization,
   * equality, hashing and toString like any other property.
   */
  @JsonProperty(value = "rev") @Deprecated(since = "7.0.0", forRemoval = true) @Override public @Nullable Integer revision() { return revision; }

  @JsonProperty(value = "rev_date") @Deprecated(since = "7.0.0", forRemoval = true) @Override public @Nullable DateTime revisionDate() { return revisionDate; }

  @JsonProperty(value = "dn") @Override public @Nullable String dn() { return dn; }

  @JsonProperty(value = "source_asset_id") @Override public @Nullable String sourceAssetId() { return sourceAssetId; }

  @JsonProperty(value = "category") @Override public @Nullable List<String> category() { return category; }

  @JsonProperty(value = "priority") @Override public @Nullable Integer priority() { return priority; }

  @JsonProperty(value = "imported_from") @Override public @Nullable String importedFrom() { return importedFrom; }

  @JsonProperty(value = "vulnerabilities") @Override public @Nullable List<AssetVulnerabilities> vulnerabilities() { return vulnerabilities; }

  @JsonProperty(value = "details") @Override public AssetDetails details() { return details; }

  /**
   * The scores are primitives, so they always serialize as numbers and never as null; build
   * refuses to run until each has been set explicitly.
   */
  @JsonProperty(value = "risk_score") @Override public double riskScore() { return riskScore; }

  @JsonProperty(value = "risk_score_normalized") @Override public double normalizedRiskScore() { return normalizedRiskScore; }

  @JsonProperty(value = "highest_risk_score") @Override public double highestRiskScore() { return highestRiskScore; }

  @JsonProperty(value = "event_definition_ids") @Override public Set<String> riskEventDefinitionIds() { return riskEventDefinitionIds; }

  @JsonProperty(value = "vulnerability_factor") @Override public double vulnerabilityFactor() { return vulnerabilityFactor; }

  /**
   * Every property is listed, and unset nullable ones print as "null".
   */
  @Override
  public String toString() {
    return "AssetDto{"
        + "id=" + id + ", "
        + "originalId=" + originalId + ", "
        + "name=" + name + ", "
        + "createdAt=" + createdAt + ", "
        + "revision=" + revision + ", "
        + "revisionDate=" + revisionDate + ", "
        + "dn=" + dn + ", "
        + "sourceAssetId=" + sourceAssetId + ", "
        + "category=" + category + ", "
        + "priority=" + priority + ", "
        + "importedFrom=" + importedFrom + ", "
        + "vulnerabilities=" + vulnerabilities + ", "
        + "details=" + details + ", "
        + "riskScore=" + riskScore + ", "
        + "normalizedRiskScore=" + normalizedRiskScore + ", "
        + "highestRiskScore=" + highestRiskScore + ", "
        + "riskEventDefinitionIds=" + riskEventDefinitionIds + ", "
        + "vulnerabilityFactor=" + vulnerabilityFactor
        + "}";
  }

  /**
   * Accepts any AssetDto, not just this class, and reads the other side through its accessors.
   * Nullable properties match when both are null. Doubles are compared by bit pattern, so NaN
   * equals NaN while 0.0 and -0.0 differ, which keeps equals consistent with hashCode.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssetDto) {
      AssetDto that = (AssetDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.originalId.equals(that.originalId())
           && this.name.equals(that.name())
           && this.createdAt.equals(that.createdAt())
           && (this.revision == null ? that.revision() == null : this.revision.equals(that.revision()))
           && (this.revisionDate == null ? that.revisionDate() == null : this.revisionDate.equals(that.revisionDate()))
           && (this.dn == null ? that.dn() == null : this.dn.equals(that.dn()))
           && (this.sourceAssetId == null ? that.sourceAssetId() == null : this.sourceAssetId.equals(that.sourceAssetId()))
           && (this.category == null ? that.category() == null : this.category.equals(that.category()))
           && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
           && (this.importedFrom == null ? that.importedFrom() == null : this.importedFrom.equals(that.importedFrom()))
           && (this.vulnerabilities == null ? that.vulnerabilities() == null : this.vulnerabilities.equals(that.vulnerabilities()))
           && this.details.equals(that.details())
           && Double.doubleToLongBits(this.riskScore) == Double.doubleToLongBits(that.riskScore())
           && Double.doubleToLongBits(this.normalizedRiskScore) == Double.doubleToLongBits(that.normalizedRiskScore())
           && Double.doubleToLongBits(this.highestRiskScore) == Double.doubleToLongBits(that.highestRiskScore())
           && this.riskEventDefinitionIds.equals(that.riskEventDefinitionIds())
           && Double.doubleToLongBits(this.vulnerabilityFactor) == Double.doubleToLongBits(that.vulnerabilityFactor());
    }
    return false;
  }

  /**
   * Starts at 1, and for each property multiplies by 1000003 and then XORs in that property's
   * hash, with null counting as 0. Fields are folded in the same order equals checks them, so
   * reordering changes every hash value.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= originalId.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= (revision == null) ? 0 : revision.hashCode();
    h$ *= 1000003;
    h$ ^= (revisionDate == null) ? 0 : revisionDate.hashCode();
    h$ *= 1000003;
    h$ ^= (dn == null) ? 0 : dn.hashCode();
    h$ *= 1000003;
    h$ ^= (sourceAssetId == null) ? 0 : sourceAssetId.hashCode();
    h$ *= 1000003;
    h$ ^= (category == null) ? 0 : category.hashCode();
    h$ *= 1000003;
    h$ ^= (priority == null) ? 0 : priority.hashCode();
    h$ *= 1000003;
    h$ ^= (importedFrom == null) ? 0 : importedFrom.hashCode();
    h$ *= 1000003;
    h$ ^= (vulnerabilities == null) ? 0 : vulnerabilities.hashCode();
    h$ *= 1000003;
    h$ ^= details.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit pattern of the double into an int by XOR-ing its high and low 32 bits, the
    // same result Double.hashCode gives.
    h$ ^= (int) ((Double.doubleToLongBits(riskScore) >>> 32) ^ Double.doubleToLongBits(riskScore));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(normalizedRiskScore) >>> 32) ^ Double.doubleToLongBits(normalizedRiskScore));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(highestRiskScore) >>> 32) ^ Double.doubleToLongBits(highestRiskScore));
    h$ *= 1000003;
    h$ ^= riskEventDefinitionIds.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(vulnerabilityFactor) >>> 32) ^ Double.doubleToLongBits(vulnerabilityFactor));
    return h$;
  }

  /**
   * Returns a builder preloaded with every value of this asset, including all four scores, so
   * build succeeds at once unless a setter later throws.
   */
  @Override
  public AssetDto.Builder toBuilder() {
    return new AutoValue_AssetDto.Builder(this);
  }

  /**
   * Collects values through chained setters, each of which returns this same builder. Required
   * references stay null until they are set and are checked again in build.
   */
  static final class Builder extends AssetDto.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String originalId;
    private @org.jspecify.annotations.Nullable String name;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private Integer revision;
    private DateTime revisionDate;
    private String dn;
    private String sourceAssetId;
    private List<String> category;
    private Integer priority;
    private String importedFrom;
    private List<AssetVulnerabilities> vulnerabilities;
    private @org.jspecify.annotations.Nullable AssetDetails details;
    private double riskScore;
    private double normalizedRiskScore;
    private double highestRiskScore;
    private @org.jspecify.annotations.Nullable Set<String> riskEventDefinitionIds;
    private double vulnerabilityFactor;
    /**
     * Bit flags for the four double properties, because a default of 0.0 cannot show whether a
     * setter was called: 1 is riskScore, 2 normalizedRiskScore, 4 highestRiskScore and 8
     * vulnerabilityFactor, so 15 means all four are set.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copies every property and sets all four score bits (1|2|4|8 = 15), since the source already
     * holds every score.
     */
    Builder(AssetDto source) {
      this.id = source.id();
      this.originalId = source.originalId();
      this.name = source.name();
      this.createdAt = source.createdAt();
      this.revision = source.revision();
      this.revisionDate = source.revisionDate();
      this.dn = source.dn();
      this.sourceAssetId = source.sourceAssetId();
      this.category = source.category();
      this.priority = source.priority();
      this.importedFrom = source.importedFrom();
      this.vulnerabilities = source.vulnerabilities();
      this.details = source.details();
      this.riskScore = source.riskScore();
      this.normalizedRiskScore = source.normalizedRiskScore();
      this.highestRiskScore = source.highestRiskScore();
      this.riskEventDefinitionIds = source.riskEventDefinitionIds();
      this.vulnerabilityFactor = source.vulnerabilityFactor();
      set$0 = (byte) 15;
    }
    /**
     * The optional setters store null without complaint, so they can also clear a value copied in
     * by toBuilder.
     */
    @Override
    public AssetDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    /**
     * Required reference setters throw at once on null, so the failure points at the offending
     * call instead of surfacing later in build.
     */
    @Override
    public AssetDto.Builder originalId(String originalId) {
      if (originalId == null) {
        throw new NullPointerException("Null originalId");
      }
      this.originalId = originalId;
      return this;
    }
    @Override
    public AssetDto.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AssetDto.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public AssetDto.Builder revision(Integer revision) {
      this.revision = revision;
      return this;
    }
    @Override
    public AssetDto.Builder revisionDate(DateTime revisionDate) {
      this.revisionDate = revisionDate;
      return this;
    }
    @Override
    public AssetDto.Builder dn(String dn) {
      this.dn = dn;
      return this;
    }
    @Override
    public AssetDto.Builder sourceAssetId(String sourceAssetId) {
      this.sourceAssetId = sourceAssetId;
      return this;
    }
    @Override
    public AssetDto.Builder category(List<String> category) {
      this.category = category;
      return this;
    }
    @Override
    public AssetDto.Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public AssetDto.Builder importedFrom(String importedFrom) {
      this.importedFrom = importedFrom;
      return this;
    }
    @Override
    public AssetDto.Builder vulnerabilities(List<AssetVulnerabilities> vulnerabilities) {
      this.vulnerabilities = vulnerabilities;
      return this;
    }
    @Override
    public AssetDto.Builder details(AssetDetails details) {
      if (details == null) {
        throw new NullPointerException("Null details");
      }
      this.details = details;
      return this;
    }
    /**
     * Calling a score setter twice keeps its bit set, and the last value wins.
     */
    @Override
    public AssetDto.Builder riskScore(double riskScore) {
      this.riskScore = riskScore;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public AssetDto.Builder normalizedRiskScore(double normalizedRiskScore) {
      this.normalizedRiskScore = normalizedRiskScore;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public AssetDto.Builder highestRiskScore(double highestRiskScore) {
      this.highestRiskScore = highestRiskScore;
      set$0 |= (byte) 4;
      return this;
    }
    /**
     * Only null is rejected here; an empty set is accepted and satisfies build.
     */
    @Override
    public AssetDto.Builder riskEventDefinitionIds(Set<String> riskEventDefinitionIds) {
      if (riskEventDefinitionIds == null) {
        throw new NullPointerException("Null riskEventDefinitionIds");
      }
      this.riskEventDefinitionIds = riskEventDefinitionIds;
      return this;
    }
    @Override
    public AssetDto.Builder vulnerabilityFactor(double vulnerabilityFactor) {
      this.vulnerabilityFactor = vulnerabilityFactor;
      set$0 |= (byte) 8;
      return this;
    }
    /**
     * A single combined test covers the common success path; the message is assembled only when
     * something is missing.
     */
    @Override
    public AssetDto build() {
      if (set$0 != 15
          || this.originalId == null
          || this.name == null
          || this.createdAt == null
          || this.details == null
          || this.riskEventDefinitionIds == null) {
        // Example: a fresh builder with every reference set but only riskScore and
        // highestRiskScore called has set$0 = 1|4 = 5. That is not 15, and bits 2 and 8 are clear,
        // so the message becomes "Missing required properties: normalizedRiskScore
        // vulnerabilityFactor".
        StringBuilder missing = new StringBuilder();
        if (originalId == null) {
          missing.append(" originalId");
        }
        if (name == null) {
          missing.append(" name");
        }
        if (createdAt == null) {
          missing.append(" createdAt");
        }
        if (details == null) {
          missing.append(" details");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" riskScore");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" normalizedRiskScore");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" highestRiskScore");
        }
        if (riskEventDefinitionIds == null) {
          missing.append(" riskEventDefinitionIds");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" vulnerabilityFactor");
        }
        // Lists every missing name, each preceded by a space, instead of stopping at the first
        // one.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Later setter calls on this builder do not change the built object's fields, though lists
      // and sets are handed over as the same instances.
      return new AutoValue_AssetDto(
          this.id,
          this.originalId,
          this.name,
          this.createdAt,
          this.revision,
          this.revisionDate,
          this.dn,
          this.sourceAssetId,
          this.category,
          this.priority,
          this.importedFrom,
          this.vulnerabilities,
          this.details,
          this.riskScore,
          this.normalizedRiskScore,
          this.highestRiskScore,
          this.riskEventDefinitionIds,
          this.vulnerabilityFactor);
    }
  }

}
