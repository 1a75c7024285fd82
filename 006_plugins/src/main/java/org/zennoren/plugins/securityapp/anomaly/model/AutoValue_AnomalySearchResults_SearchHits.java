/*
 * Immutable value holding a page of search results: a required Total, an optional maximum score
 * and a required set of SearchHit values. The nested Builder rejects a null total or hits in its
 * setters, and build() names whichever of the two was left unset, so only maxScore can be null in
 * an instance. Jackson writes the accessors under "total", "max_score" and "hits".
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

final class AutoValue_AnomalySearchResults_SearchHits extends AnomalySearchResults.SearchHits {

  private final AnomalySearchResults.Total total;

  private final Double maxScore;

  private final Set<AnomalySearchResults.SearchHit> hits;

  private AutoValue_AnomalySearchResults_SearchHits(
      AnomalySearchResults.Total total,
      @Nullable Double maxScore,
      Set<AnomalySearchResults.SearchHit> hits) {
    this.total = total;
    this.maxScore = maxScore;
    this.hits = hits;
  }

  @JsonProperty(value = "total")
  @Override
  public AnomalySearchResults.Total total() {
    return total;
  }

  /**
   * Null when maxScore was never set or was set to null; the accessor passes it through unchanged.
   */
  @Nullable
  @JsonProperty(value = "max_score")
  @Override
  public Double maxScore() {
    return maxScore;
  }

  @JsonProperty(value = "hits")
  @Override
  public Set<AnomalySearchResults.SearchHit> hits() {
    return hits;
  }

  @Override
  public String toString() {
    return "SearchHits{"
        + "total=" + total + ", "
        + "maxScore=" + maxScore + ", "
        + "hits=" + hits
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Hits are compared with Set.equals, so two results holding the same hits in a different
    // iteration order are equal; maxScore uses a null-aware comparison.
    if (o instanceof AnomalySearchResults.SearchHits) {
      AnomalySearchResults.SearchHits that = (AnomalySearchResults.SearchHits) o;
      return this.total.equals(that.total())
          && (this.maxScore == null ? that.maxScore() == null : this.maxScore.equals(that.maxScore()))
          && this.hits.equals(that.hits());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-and-XOR mixing over total, maxScore and hits in that order; a null
    // maxScore adds 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.total.hashCode();
    h$ *= 1000003;
    h$ ^= (this.maxScore == null) ? 0 : this.maxScore.hashCode();
    h$ *= 1000003;
    h$ ^= this.hits.hashCode();
    return h$;
  }

  static final class Builder extends AnomalySearchResults.SearchHits.Builder {
    private AnomalySearchResults.Total total;
    private Double maxScore;
    private Set<AnomalySearchResults.SearchHit> hits;
    Builder() {
    }
    @Override
    public AnomalySearchResults.SearchHits.Builder total(AnomalySearchResults.Total total) {
      if (total == null) {
        throw new NullPointerException("Null total");
      }
      this.total = total;
      return this;
    }
    /**
     * maxScore is the only setter here that accepts null, and build() does not require it.
     */
    @Override
    public AnomalySearchResults.SearchHits.Builder maxScore(Double maxScore) {
      this.maxScore = maxScore;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHits.Builder hits(Set<AnomalySearchResults.SearchHit> hits) {
      if (hits == null) {
        throw new NullPointerException("Null hits");
      }
      this.hits = hits;
      return this;
    }
    @Override
    public AnomalySearchResults.SearchHits build() {
      // If neither required property was set, the message reads "Missing required properties:
      // total hits".
      String missing = "";
      if (this.total == null) {
        missing += " total";
      }
      if (this.hits == null) {
        missing += " hits";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalySearchResults_SearchHits(
          this.total,
          this.maxScore,
          this.hits);
    }
  }

}
