/*
 * Implements DetectionSearch as an immutable pair of a search type and a set of search
 * identifiers, both required. It has value equality, a matching hash, and a builder that can start
 * from an existing value.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import java.util.Set;

final class AutoValue_DetectionSearch extends DetectionSearch {

  private final DetectionSearch.Type type;

  private final Set<SearchIdentifier> searches;

  private AutoValue_DetectionSearch(
      DetectionSearch.Type type,
      Set<SearchIdentifier> searches) {
    this.type = type;
    this.searches = searches;
  }

  @Override
  public DetectionSearch.Type type() {
    return type;
  }

  @Override
  public Set<SearchIdentifier> searches() {
    return searches;
  }

  @Override
  public String toString() {
    return "DetectionSearch{"
        + "type=" + type + ", "
        + "searches=" + searches
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality is by accessor values, so any DetectionSearch with an equal type and an equal set
    // counts as equal.
    if (o instanceof DetectionSearch) {
      DetectionSearch that = (DetectionSearch) o;
      return this.type.equals(that.type())
          && this.searches.equals(that.searches());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash multiplies by 1000003 and then XORs in each field's hash; neither field can be null
    // here.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= searches.hashCode();
    return h$;
  }

  @Override
  public DetectionSearch.Builder toBuilder() {
    return new AutoValue_DetectionSearch.Builder(this);
  }

  static final class Builder extends DetectionSearch.Builder {
    private DetectionSearch.Type type;
    private Set<SearchIdentifier> searches;
    Builder() {
    }
    /**
     * The source's type and set references are taken as they are, so the set itself is shared with
     * the source.
     */
    private Builder(DetectionSearch source) {
      this.type = source.type();
      this.searches = source.searches();
    }
    @Override
    public DetectionSearch.Builder type(DetectionSearch.Type type) {
      // Null is rejected here, so build only has to catch values that were never set.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DetectionSearch.Builder searches(Set<SearchIdentifier> searches) {
      if (searches == null) {
        throw new NullPointerException("Null searches");
      }
      this.searches = searches;
      return this;
    }
    @Override
    public DetectionSearch build() {
      // Missing properties are collected before failing, e.g. a builder with only searches set
      // gives "Missing required properties: type".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.searches == null) {
        missing += " searches";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DetectionSearch(
          this.type,
          this.searches);
    }
  }
}
