/*
 * Immutable view of an asset carrying identity, details, vulnerabilities and two scores, with the
 * Jackson name for each property on its accessor. Compared with AssetDto it drops the original and
 * source ids, revision data, highest score, event definition ids and vulnerability factor. It has
 * no builder, so its package-visible constructor performs its own null checks, and equals,
 * hashCode and toString cover all eleven properties in one order.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.joda.time.DateTime;

@SuppressWarnings("Nullness")
final class AutoValue_AssetResponse extends AssetResponse {

  private final String id;

  private final String name;

  private final DateTime createdAt;

  private final String dn;

  private final @Nullable List<String> category;

  private final @Nullable Integer priority;

  private final @Nullable String importedFrom;

  private final AssetDetails details;

  private final List<AssetVulnerabilities> vulnerabilities;

  private final double riskScore;

  private final double normalizedRiskScore;

  /**
   * Checks run in parameter order and throw on the first null required argument, so if both name
   * and dn are null the message is "Null name". category, priority and importedFrom may be null,
   * and the two scores are primitives that need no check.
   */
  AutoValue_AssetResponse(
      String id, 
      String name, 
      DateTime createdAt, 
      String dn, 
      @Nullable List<String> category, 
      @Nullable Integer priority, 
      @Nullable String importedFrom, 
      AssetDetails details, 
      List<AssetVulnerabilities> vulnerabilities, 
      double riskScore, 
      double normalizedRiskScore) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (createdAt == null) {
      throw new NullPointerException("Null createdAt");
    }
    this.createdAt = createdAt;
    // dn is required here, whereas AssetDto allows it to be null, so a caller building this from
    // an AssetDto has to supply a value when the source dn is missing.
    if (dn == null) {
      throw new NullPointerException("Null dn");
    }
    this.dn = dn;
    this.category = category;
    this.priority = priority;
    this.importedFrom = importedFrom;
    if (details == null) {
      throw new NullPointerException("Null details");
    }
    this.details = details;
    // Also required here, unlike the nullable list on AssetDto, so an asset with no
    // vulnerabilities needs an empty list rather than null.
    if (vulnerabilities == null) {
      throw new NullPointerException("Null vulnerabilities");
    }
    this.vulnerabilities = vulnerabilities;
    this.riskScore = riskScore;
    this.normalizedRiskScore = normalizedRiskScore;
  }

  @JsonProperty(value = "id") @Override public String id() { return id; }

  @JsonProperty(value = "name") @Override public String name() { return name; }

  @JsonProperty(value = "created_at") @Override public DateTime createdAt() { return createdAt; }

  @JsonProperty(value = "dn") @Override public String dn() { return dn; }

  @JsonProperty(value = "category") @Override public @Nullable List<String> category() { return category; }

  @JsonProperty(value = "priority") @Override public @Nullable Integer priority() { return priority; }

  @JsonProperty(value = "imported_from") @Override public @Nullable String importedFrom() { return importedFrom; }

  @JsonProperty(value = "details") @Override public AssetDetails details() { return details; }

  @JsonProperty(value = "vulnerabilities") @Override public List<AssetVulnerabilities> vulnerabilities() { return vulnerabilities; }

  @JsonProperty(value = "risk_score") @Override public double riskScore() { return riskScore; }

  @JsonProperty(value = "risk_score_normalized") @Override public double normalizedRiskScore() { return normalizedRiskScore; }

  @Override
  public String toString() {
    return "AssetResponse{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "createdAt=" + createdAt + ", "
        + "dn=" + dn + ", "
        + "category=" + category + ", "
        + "priority=" + priority + ", "
        + "importedFrom=" + importedFrom + ", "
        + "details=" + details + ", "
        + "vulnerabilities=" + vulnerabilities + ", "
        + "riskScore=" + riskScore + ", "
        + "normalizedRiskScore=" + normalizedRiskScore
        + "}";
  }

  /**
   * Accepts any AssetResponse and compares through its accessors; null-safe only for the three
   * optional properties, and doubles are matched by bit pattern so NaN equals NaN and 0.0 differs
   * from -0.0.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssetResponse) {
      AssetResponse that = (AssetResponse) o;
      return this.id.equals(that.id())
           && this.name.equals(that.name())
           && this.createdAt.equals(that.createdAt())
           && this.dn.equals(that.dn())
           && (this.category == null ? that.category() == null : this.category.equals(that.category()))
           && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
           && (this.importedFrom == null ? that.importedFrom() == null : this.importedFrom.equals(that.importedFrom()))
           && this.details.equals(that.details())
           && this.vulnerabilities.equals(that.vulnerabilities())
           && Double.doubleToLongBits(this.riskScore) == Double.doubleToLongBits(that.riskScore())
           && Double.doubleToLongBits(this.normalizedRiskScore) == Double.doubleToLongBits(that.normalizedRiskScore());
    }
    return false;
  }

  /**
   * Seed 1, then for each property multiply by 1000003 and XOR in its hash, with null optional
   * values contributing 0 and doubles folded from their high and low 32 bits.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= dn.hashCode();
    h$ *= 1000003;
    h$ ^= (category == null) ? 0 : category.hashCode();
    h$ *= 1000003;
    h$ ^= (priority == null) ? 0 : priority.hashCode();
    h$ *= 1000003;
    h$ ^= (importedFrom == null) ? 0 : importedFrom.hashCode();
    h$ *= 1000003;
    h$ ^= details.hashCode();
    h$ *= 1000003;
    h$ ^= vulnerabilities.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(riskScore) >>> 32) ^ Double.doubleToLongBits(riskScore));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(normalizedRiskScore) >>> 32) ^ Double.doubleToLongBits(normalizedRiskScore));
    return h$;
  }

}
