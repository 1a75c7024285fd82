/*
 * Immutable value implementation of Condition with six optional properties: a field name and five
 * Long bounds. The nested Builder stores whatever it is given, null included. build() passes the
 * values straight to the private constructor with no checks, so an empty builder yields a
 * Condition with all properties null. equals and hashCode compare every property with null-aware
 * tests, and toString prints them in declaration order.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import javax.annotation.Nullable;

final class AutoValue_Condition extends Condition {

  private final @Nullable String field;

  private final @Nullable Long gt;

  private final @Nullable Long gte;

  private final @Nullable Long lt;

  private final @Nullable Long lte;

  private final @Nullable Long eq;

  private AutoValue_Condition(
      @Nullable String field,
      @Nullable Long gt,
      @Nullable Long gte,
      @Nullable Long lt,
      @Nullable Long lte,
      @Nullable Long eq) {
    this.field = field;
    this.gt = gt;
    this.gte = gte;
    this.lt = lt;
    this.lte = lte;
    this.eq = eq;
  }

  @Override
  public @Nullable String field() {
    return field;
  }

  @Override
  public @Nullable Long gt() {
    return gt;
  }

  @Override
  public @Nullable Long gte() {
    return gte;
  }

  @Override
  public @Nullable Long lt() {
    return lt;
  }

  @Override
  public @Nullable Long lte() {
    return lte;
  }

  @Override
  public @Nullable Long eq() {
    return eq;
  }

  @Override
  public String toString() {
    return "Condition{"
        + "field=" + field + ", "
        + "gt=" + gt + ", "
        + "gte=" + gte + ", "
        + "lt=" + lt + ", "
        + "lte=" + lte + ", "
        + "eq=" + eq
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Condition, not only this class, and reads the other side through its accessors,
    // so two implementations with equal properties compare equal.
    if (o instanceof Condition) {
      Condition that = (Condition) o;
      // Long.equals compares values, not identity. Each term treats two nulls as equal and a null
      // against a value as unequal; for example, gt null against gt 5 gives false.
      return (this.field == null ? that.field() == null : this.field.equals(that.field()))
          && (this.gt == null ? that.gt() == null : this.gt.equals(that.gt()))
          && (this.gte == null ? that.gte() == null : this.gte.equals(that.gte()))
          && (this.lt == null ? that.lt() == null : this.lt.equals(that.lt()))
          && (this.lte == null ? that.lte() == null : this.lte.equals(that.lte()))
          && (this.eq == null ? that.eq() == null : this.eq.equals(that.eq()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the six properties in a fixed order: h starts at 1, and for each property is
    // multiplied by 1000003 and then xored with that property's hash, using 0 for null. It agrees
    // with equals because both read the same properties.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (field == null) ? 0 : field.hashCode();
    h$ *= 1000003;
    h$ ^= (gt == null) ? 0 : gt.hashCode();
    h$ *= 1000003;
    h$ ^= (gte == null) ? 0 : gte.hashCode();
    h$ *= 1000003;
    h$ ^= (lt == null) ? 0 : lt.hashCode();
    h$ *= 1000003;
    h$ ^= (lte == null) ? 0 : lte.hashCode();
    h$ *= 1000003;
    h$ ^= (eq == null) ? 0 : eq.hashCode();
    return h$;
  }

  static final class Builder extends Condition.Builder {
    private String field;
    private Long gt;
    private Long gte;
    private Long lt;
    private Long lte;
    private Long eq;
    /**
     * Fields start null, which is a valid final value for every property.
     */
    Builder() {
    }
    @Override
    public Condition.Builder field(@Nullable String field) {
      this.field = field;
      return this;
    }
    @Override
    public Condition.Builder gt(@Nullable Long gt) {
      this.gt = gt;
      return this;
    }
    @Override
    public Condition.Builder gte(@Nullable Long gte) {
      this.gte = gte;
      return this;
    }
    @Override
    public Condition.Builder lt(@Nullable Long lt) {
      this.lt = lt;
      return this;
    }
    @Override
    public Condition.Builder lte(@Nullable Long lte) {
      this.lte = lte;
      return this;
    }
    @Override
    public Condition.Builder eq(@Nullable Long eq) {
      this.eq = eq;
      return this;
    }
    /**
     * No required-property check: every property is nullable, so build() never fails.
     */
    @Override
    public Condition build() {
      return new AutoValue_Condition(
          this.field,
          this.gt,
          this.gte,
          this.lt,
          this.lte,
          this.eq);
    }
  }
}
