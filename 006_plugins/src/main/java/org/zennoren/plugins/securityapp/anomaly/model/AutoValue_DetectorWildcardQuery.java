/*
 * Immutable value pairing a field name with a search value, built only through the nested Builder,
 * which refuses null in each setter and checks in build() that both were set. Because only build()
 * calls the private constructor, every instance holds two non-null strings, so equals, hashCode
 * and toString use the fields without null checks.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

final class AutoValue_DetectorWildcardQuery extends DetectorWildcardQuery {

  private final String fieldName;
  private final String searchValue;

  private AutoValue_DetectorWildcardQuery(String fieldName, String searchValue) {
    this.fieldName = fieldName;
    this.searchValue = searchValue;
  }

  @JsonIgnoreProperties("field_name")
  @Override
  public String fieldName() {
    return fieldName;
  }

  @JsonIgnoreProperties("search_value")
  @Override
  public String searchValue() {
    return searchValue;
  }

  @Override
  public String toString() {
    return "DetectorWildcardQuery{"
        + "fieldName=" + fieldName + ", "
        + "searchValue=" + searchValue
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorWildcardQuery) {
      DetectorWildcardQuery that = (DetectorWildcardQuery) o;
      // Reads the other side through its accessors, so any DetectorWildcardQuery subclass holding
      // the same two strings is equal; both fields are non-null, so no null guard is needed.
      return this.fieldName.equals(that.fieldName())
          && this.searchValue.equals(that.searchValue());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is folded in as h = h * 1000003 ^ field.hashCode() with int wraparound; for
    // fieldName "a" (hash 97) the first step gives 1000003 ^ 97 = 999970.
    h$ *= 1000003;
    h$ ^= this.fieldName.hashCode();
    h$ *= 1000003;
    h$ ^= this.searchValue.hashCode();
    return h$;
  }

  static final class Builder extends DetectorWildcardQuery.Builder {
    private String fieldName;
    private String searchValue;
    Builder() {
    }
    @Override
    public DetectorWildcardQuery.Builder fieldName(String fieldName) {
      if (fieldName == null) {
        throw new NullPointerException("Null fieldName");
      }
      this.fieldName = fieldName;
      return this;
    }
    @Override
    public DetectorWildcardQuery.Builder searchValue(String searchValue) {
      if (searchValue == null) {
        throw new NullPointerException("Null searchValue");
      }
      this.searchValue = searchValue;
      return this;
    }
    @Override
    public DetectorWildcardQuery build() {
      // Collects every unset property before failing, so a builder with neither set throws
      // "Missing required properties: fieldName searchValue".
      String missing = "";
      if (this.fieldName == null) {
        missing += " fieldName";
      }
      if (this.searchValue == null) {
        missing += " searchValue";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DetectorWildcardQuery(
          this.fieldName,
          this.searchValue);
    }
  }

}
