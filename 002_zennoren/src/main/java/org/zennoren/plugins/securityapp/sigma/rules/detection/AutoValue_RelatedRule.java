/*
 * An immutable pair of two required strings, built through the nested Builder. The setters reject
 * null at once, and build() checks again that both were set, so an instance never holds a null
 * property.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

final class AutoValue_RelatedRule extends RelatedRule {

  private final String id;

  private final String type;

  private AutoValue_RelatedRule(
      String id,
      String type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String toString() {
    return "RelatedRule{"
        + "id=" + id + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RelatedRule) {
      RelatedRule that = (RelatedRule) o;
      // Both properties are non-null by construction, so equals and hashCode call them directly
      // without null guards.
      return this.id.equals(that.id())
          && this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  static final class Builder extends RelatedRule.Builder {
    private String id;
    private String type;
    Builder() {
    }
    @Override
    public RelatedRule.Builder id(String id) {
      // Null is refused here immediately, so a builder field can be null only when its setter was
      // never called.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public RelatedRule.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public RelatedRule build() {
      // The name of every unset property is appended, so a builder with neither set fails with
      // "Missing required properties: id type" instead of stopping at the first one.
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RelatedRule(
          this.id,
          this.type);
    }
  }
}
