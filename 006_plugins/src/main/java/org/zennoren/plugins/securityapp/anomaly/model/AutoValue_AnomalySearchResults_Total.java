/*
 * Immutable pair of a required Integer count and a required relation string, which Jackson writes
 * under "value" and "relation". The nested Builder throws NullPointerException for a null
 * argument, and build() throws IllegalStateException naming any property never set. Both fields
 * are therefore non-null, which lets equals and hashCode dereference them directly.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_AnomalySearchResults_Total extends AnomalySearchResults.Total {

  private final Integer value;

  private final String relation;

  private AutoValue_AnomalySearchResults_Total(
      Integer value,
      String relation) {
    this.value = value;
    this.relation = relation;
  }

  @JsonProperty(value = "value")
  @Override
  public Integer value() {
    return value;
  }

  @JsonProperty(value = "relation")
  @Override
  public String relation() {
    return relation;
  }

  @Override
  public String toString() {
    return "Total{"
        + "value=" + value + ", "
        + "relation=" + relation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Total implementation and compares both properties through the accessors, so two
    // Totals with the same value and relation are equal whatever their class.
    if (o instanceof AnomalySearchResults.Total) {
      AnomalySearchResults.Total that = (AnomalySearchResults.Total) o;
      return this.value.equals(that.value())
          && this.relation.equals(that.relation());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, multiplies by 1000003 and XORs in value's hash, then repeats for relation.
    // Integer.hashCode is the int itself, so for value 5 the first step gives 1000003 ^ 5.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.value.hashCode();
    h$ *= 1000003;
    h$ ^= this.relation.hashCode();
    return h$;
  }

  static final class Builder extends AnomalySearchResults.Total.Builder {
    private Integer value;
    private String relation;
    Builder() {
    }
    @Override
    public AnomalySearchResults.Total.Builder value(Integer value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    @Override
    public AnomalySearchResults.Total.Builder relation(String relation) {
      if (relation == null) {
        throw new NullPointerException("Null relation");
      }
      this.relation = relation;
      return this;
    }
    @Override
    public AnomalySearchResults.Total build() {
      // If neither setter was called, the message reads "Missing required properties: value
      // relation".
      String missing = "";
      if (this.value == null) {
        missing += " value";
      }
      if (this.relation == null) {
        missing += " relation";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalySearchResults_Total(
          this.value,
          this.relation);
    }
  }

}
