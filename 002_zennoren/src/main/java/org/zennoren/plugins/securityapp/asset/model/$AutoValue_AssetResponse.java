/*
 * Holds one immutable asset record: identity, optional classification and revision data, details,
 * a vulnerability list and a numeric risk score. The constructor rejects null for the required
 * reference fields and stores every value as given. Each accessor returns its stored value, and
 * its Jackson @JsonProperty annotation sets the JSON key it is written under. toString, equals and
 * hashCode all cover the same eleven fields, so instances with matching values compare equal and
 * hash alike.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.joda.time.DateTime;

 /**
  * Being abstract with a package-private constructor, it can only be instantiated through a
  * subclass in this package; it supplies the accessors that AssetResponse declares.
  */
 abstract class $AutoValue_AssetResponse extends AssetResponse {

  private final String id;

  private final String name;

  private final String dn;

  /**
   * category, priority, importedFrom, revision and revisionDate may be null; the other reference
   * fields are checked in the constructor.
   */
  @Nullable
  private final List<String> category;

  @Nullable
  private final Integer priority;

  @Nullable
  private final String importedFrom;

  @Nullable
  private final Integer revision;

  @Nullable
  private final DateTime revisionDate;

  private final AssetDetails details;

  private final List<AssetVulnerabilities> vulnerabilities;

  /**
   * As a primitive it can't be null and gets no check, so any double the caller passes, NaN
   * included, is kept.
   */
  private final double riskScore;

   $AutoValue_AssetResponse(
      String id,
      String name,
      String dn,
      @Nullable List<String> category,
      @Nullable Integer priority,
      @Nullable String importedFrom,
      @Nullable Integer revision,
      @Nullable DateTime revisionDate,
      AssetDetails details,
      List<AssetVulnerabilities> vulnerabilities,
      double riskScore) {
    // Checks run in parameter order, so when several required values are null the exception names
    // the first one; for example, a null name and null details give "Null name".
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (dn == null) {
      throw new NullPointerException("Null dn");
    }
    this.dn = dn;
    this.category = category;
    this.priority = priority;
    this.importedFrom = importedFrom;
    this.revision = revision;
    this.revisionDate = revisionDate;
    if (details == null) {
      throw new NullPointerException("Null details");
    }
    this.details = details;
    if (vulnerabilities == null) {
      throw new NullPointerException("Null vulnerabilities");
    }
    this.vulnerabilities = vulnerabilities;
    this.riskScore = riskScore;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("dn")
  @Override
  public String dn() {
    return dn;
  }

  @JsonProperty("category")
  @Nullable
  @Override
  public List<String> category() {
    return category;
  }

  @JsonProperty("priority")
  @Nullable
  @Override
  public Integer priority() {
    return priority;
  }

  /**
   * JSON keys are snake_case and can differ from the accessor name, as with rev and rev_date
   * below, so renaming an accessor doesn't change its key.
   */
  @JsonProperty("imported_from")
  @Nullable
  @Override
  public String importedFrom() {
    return importedFrom;
  }

  @JsonProperty("rev")
  @Nullable
  @Override
  public Integer revision() {
    return revision;
  }

  @JsonProperty("rev_date")
  @Nullable
  @Override
  public DateTime revisionDate() {
    return revisionDate;
  }

  @JsonProperty("details")
  @Override
  public AssetDetails details() {
    return details;
  }

  @JsonProperty("vulnerabilities")
  @Override
  public List<AssetVulnerabilities> vulnerabilities() {
    return vulnerabilities;
  }

  @JsonProperty("risk_score")
  @Override
  public double riskScore() {
    return riskScore;
  }

  @Override
  public String toString() {
    return "AssetResponse{"
        + "id=" + id
        + ", name=" + name
        + ", dn=" + dn
        + ", category=" + category
        + ", priority=" + priority
        + ", importedFrom=" + importedFrom
        + ", revision=" + revision
        + ", revisionDate=" + revisionDate
        + ", details=" + details
        + ", vulnerabilities=" + vulnerabilities
        + ", riskScore=" + riskScore
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AssetResponse qualifies, not only this class, and the other side is read through its
    // accessors, so an instance of a different subclass compares equal when every value matches.
    if (o instanceof AssetResponse) {
      AssetResponse that = (AssetResponse) o;
      // Required fields call equals directly because the constructor ruled out null; nullable ones
      // treat two nulls as equal; riskScore is compared by bit pattern, so NaN equals NaN while
      // 0.0 and -0.0 differ.
      return this.id.equals(that.id())
          && this.name.equals(that.name())
          && this.dn.equals(that.dn())
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.importedFrom == null ? that.importedFrom() == null : this.importedFrom.equals(that.importedFrom()))
          && (this.revision == null ? that.revision() == null : this.revision.equals(that.revision()))
          && (this.revisionDate == null ? that.revisionDate() == null : this.revisionDate.equals(that.revisionDate()))
          && this.details.equals(that.details())
          && this.vulnerabilities.equals(that.vulnerabilities())
          && Double.doubleToLongBits(this.riskScore) == Double.doubleToLongBits(that.riskScore());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in equals order, multiplies by 1000003 then XORs in that
    // field's hash, with null counting as 0; int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.dn.hashCode();
    h$ *= 1000003;
    h$ ^= (this.category == null) ? 0 : this.category.hashCode();
    h$ *= 1000003;
    h$ ^= (this.priority == null) ? 0 : this.priority.hashCode();
    h$ *= 1000003;
    h$ ^= (this.importedFrom == null) ? 0 : this.importedFrom.hashCode();
    h$ *= 1000003;
    h$ ^= (this.revision == null) ? 0 : this.revision.hashCode();
    h$ *= 1000003;
    h$ ^= (this.revisionDate == null) ? 0 : this.revisionDate.hashCode();
    h$ *= 1000003;
    h$ ^= this.details.hashCode();
    h$ *= 1000003;
    h$ ^= this.vulnerabilities.hashCode();
    h$ *= 1000003;
    // XORs the high half of the double's 64 bits into the low half, and the compound assignment
    // keeps only the low 32 bits; riskScore 0.0 has all-zero bits and adds nothing, unlike -0.0,
    // which matches equals.
    h$ ^= (Double.doubleToLongBits(this.riskScore) >>> 32) ^ Double.doubleToLongBits(this.riskScore);
    return h$;
  }

}
