/*
 * Immutable pair of a query type string and an untyped criteria object, created only through the
 * nested Builder, which rejects null in each setter and, in build(), reports every property left
 * unset, so both fields are non-null once built.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

final class AutoValue_OpenSearchQuery extends OpenSearchQuery {

  private final String type;
  private final Object criteria;

  private AutoValue_OpenSearchQuery(String type, Object criteria) {
    this.type = type;
    this.criteria = criteria;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public Object criteria() {
    return criteria;
  }

  @Override
  public String toString() {
    return "OpenSearchQuery{"
        + "type=" + type + ", "
        + "criteria=" + criteria
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OpenSearchQuery) {
      OpenSearchQuery that = (OpenSearchQuery) o;
      // Equality and hashing of criteria defer to the supplied object's own equals and hashCode,
      // so two queries match only as far as that object's type compares by content.
      return this.type.equals(that.type())
          && this.criteria.equals(that.criteria());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.criteria.hashCode();
    return h$;
  }

  static final class Builder extends OpenSearchQuery.Builder {
    private String type;
    private Object criteria;
    Builder() {
    }
    @Override
    public OpenSearchQuery.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public OpenSearchQuery.Builder criteria(Object criteria) {
      // Null is rejected here at once rather than at build(), so the exception names the property
      // passed to this setter.
      if (criteria == null) {
        throw new NullPointerException("Null criteria");
      }
      this.criteria = criteria;
      return this;
    }
    @Override
    public OpenSearchQuery build() {
      // With only type set, build() throws "Missing required properties: criteria".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.criteria == null) {
        missing += " criteria";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OpenSearchQuery(
          this.type,
          this.criteria);
    }
  }

}
