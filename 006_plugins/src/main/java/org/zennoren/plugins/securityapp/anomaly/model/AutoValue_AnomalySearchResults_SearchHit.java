/*
 * Immutable value holding one search hit: index, type, id, version, sequence number, primary term,
 * an optional score and the AnomalySource document. Instances come only from the nested Builder.
 * Its setters reject null for every property except score, and build() reports any required
 * property that was never set, so every field except score is non-null. Jackson writes the
 * accessors under keys with a leading underscore, such as "_id" and "_source". equals and hashCode
 * cover all eight properties and treat a null score as a value of its own.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_AnomalySearchResults_SearchHit extends AnomalySearchResults.SearchHit {

  private final String index;

  private final String type;

  private final String id;

  private final Integer version;

  private final Integer sequenceNumber;

  private final Integer primaryTerm;

  private final Double score;

  private final AnomalySource source;

  /**
   * Private, so the Builder's build() is the only caller; it passes values that have already been
   * checked, so no check is repeated here.
   */
  private AutoValue_AnomalySearchResults_SearchHit(
      String index,
      String type,
      String id,
      Integer version,
      Integer sequenceNumber,
      Integer primaryTerm,
      @Nullable Double score,
      AnomalySource source) {
    this.index = index;
    this.type = type;
    this.id = id;
    this.version = version;
    this.sequenceNumber = sequenceNumber;
    this.primaryTerm = primaryTerm;
    this.score = score;
    this.source = source;
  }

  /**
   * Jackson uses this name as the key, so the property appears as "_index" rather than "index";
   * the other accessors follow the same pattern.
   */
  @JsonProperty(value = "_index")
  @Override
  public String index() {
    return index;
  }

  @JsonProperty(value = "_type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "_id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "_version")
  @Override
  public Integer version() {
    return version;
  }

  @JsonProperty(value = "_seq_no")
  @Override
  public Integer sequenceNumber() {
    return sequenceNumber;
  }

  @JsonProperty(value = "_primary_term")
  @Override
  public Integer primaryTerm() {
    return primaryTerm;
  }

  /**
   * Score is the only property that may be null, so callers must check it before unboxing.
   */
  @Nullable
  @JsonProperty(value = "_score")
  @Override
  public Double score() {
    return score;
  }

  @JsonProperty(value = "_source")
  @Override
  public AnomalySource source() {
    return source;
  }

  @Override
  public String toString() {
    return "SearchHit{"
        + "index=" + index + ", "
        + "type=" + type + ", "
        + "id=" + id + ", "
        + "version=" + version + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "primaryTerm=" + primaryTerm + ", "
        + "score=" + score + ", "
        + "source=" + source
        + "}";
  }

  /**
   * Accepts any SearchHit, not only this class, by comparing through the accessors. Required
   * fields are dereferenced directly because the builder guarantees they are non-null. Score goes
   * through a null-aware comparison, so two hits without scores compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalySearchResults.SearchHit) {
      AnomalySearchResults.SearchHit that = (AnomalySearchResults.SearchHit) o;
      return this.index.equals(that.index())
          && this.type.equals(that.type())
          && this.id.equals(that.id())
          && this.version.equals(that.version())
          && this.sequenceNumber.equals(that.sequenceNumber())
          && this.primaryTerm.equals(that.primaryTerm())
          && (this.score == null ? that.score() == null : this.score.equals(that.score()))
          && this.source.equals(that.source());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // that property's hash; the first step gives 1000003 ^ index.hashCode(). A null score adds 0,
    // which matches equals treating two null scores as equal.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.index.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    h$ *= 1000003;
    h$ ^= this.sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= this.primaryTerm.hashCode();
    h$ *= 1000003;
    h$ ^= (this.score == null) ? 0 : this.score.hashCode();
    h$ *= 1000003;
    h$ ^= this.source.hashCode();
    return h$;
  }

  /**
   * Collects properties through chained setters; calling a setter again replaces the earlier
   * value. build() leaves the builder's state unchanged, so calling it twice yields two equal
   * hits.
   */
  static final class Builder extends AnomalySearchResults.SearchHit.Builder {
    private String index;
    private String type;
    private String id;
    private Integer version;
    private Integer sequenceNumber;
    private Integer primaryTerm;
    private Double score;
    private AnomalySource source;
    Builder() {
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder index(String index) {
      // Null is rejected at once with a NullPointerException naming the property, instead of being
      // reported later by build().
      if (index == null) {
        throw new NullPointerException("Null index");
      }
      this.index = index;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder version(Integer version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder sequenceNumber(Integer sequenceNumber) {
      if (sequenceNumber == null) {
        throw new NullPointerException("Null sequenceNumber");
      }
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder primaryTerm(Integer primaryTerm) {
      if (primaryTerm == null) {
        throw new NullPointerException("Null primaryTerm");
      }
      this.primaryTerm = primaryTerm;
      return this;
    }
    /**
     * No null check: null clears an earlier score, and a score never set stays null in the built
     * hit.
     */
    @Override
    public AnomalySearchResults.SearchHit.Builder score(Double score) {
      this.score = score;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit.Builder source(AnomalySource source) {
      if (source == null) {
        throw new NullPointerException("Null source");
      }
      this.source = source;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHit build() {
      // Each unset required property is appended with a leading space, so with index and source
      // unset the message reads "Missing required properties: index source". Score is never
      // checked.
      String missing = "";
      if (this.index == null) {
        missing += " index";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.id == null) {
        missing += " id";
      }
      if (this.version == null) {
        missing += " version";
      }
      if (this.sequenceNumber == null) {
        missing += " sequenceNumber";
      }
      if (this.primaryTerm == null) {
        missing += " primaryTerm";
      }
      if (this.source == null) {
        missing += " source";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalySearchResults_SearchHit(
          this.index,
          this.type,
          this.id,
          this.version,
          this.sequenceNumber,
          this.primaryTerm,
          this.score,
          this.source);
    }
  }

}
