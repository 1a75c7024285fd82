/*
 * An immutable value of four optional strings, created through the nested Builder, whose build()
 * copies whatever the setters stored and leaves unset properties null. Equality, hashing and the
 * text form all cover the same four properties. Two instances built from equal strings are
 * therefore interchangeable as map keys or set members.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import javax.annotation.Nullable;

final class AutoValue_LogSource extends LogSource {

  private final @Nullable String category;

  private final @Nullable String product;

  private final @Nullable String service;

  private final @Nullable String definition;

  private AutoValue_LogSource(
      @Nullable String category,
      @Nullable String product,
      @Nullable String service,
      @Nullable String definition) {
    this.category = category;
    this.product = product;
    this.service = service;
    this.definition = definition;
  }

  @Override
  public @Nullable String category() {
    return category;
  }

  @Override
  public @Nullable String product() {
    return product;
  }

  @Override
  public @Nullable String service() {
    return service;
  }

  @Override
  public @Nullable String definition() {
    return definition;
  }

  @Override
  public String toString() {
    // Null properties print as the word null, for example LogSource{category=a, product=null,
    // service=null, definition=null}.
    return "LogSource{"
        + "category=" + category + ", "
        + "product=" + product + ", "
        + "service=" + service + ", "
        + "definition=" + definition
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LogSource, not just this class, and reads the other side through its accessors;
    // a null property matches only a null one.
    if (o instanceof LogSource) {
      LogSource that = (LogSource) o;
      return (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.product == null ? that.product() == null : this.product.equals(that.product()))
          && (this.service == null ? that.service() == null : this.service.equals(that.service()))
          && (this.definition == null ? that.definition() == null : this.definition.equals(that.definition()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property in declaration order multiplies by 1000003 and XORs in
    // that property's hash, with null counting as 0. Int overflow simply wraps, and the order
    // matters, so swapping the product and service values gives a different hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (category == null) ? 0 : category.hashCode();
    h$ *= 1000003;
    h$ ^= (product == null) ? 0 : product.hashCode();
    h$ *= 1000003;
    h$ ^= (service == null) ? 0 : service.hashCode();
    h$ *= 1000003;
    h$ ^= (definition == null) ? 0 : definition.hashCode();
    return h$;
  }

  static final class Builder extends LogSource.Builder {
    /**
     * These fields start null, and no setter call is required; build() runs no checks, so an
     * untouched builder yields an instance with all four properties null.
     */
    private String category;
    private String product;
    private String service;
    private String definition;
    Builder() {
    }
    @Override
    public LogSource.Builder category(@Nullable String category) {
      this.category = category;
      return this;
    }
    @Override
    public LogSource.Builder product(@Nullable String product) {
      this.product = product;
      return this;
    }
    @Override
    public LogSource.Builder service(@Nullable String service) {
      this.service = service;
      return this;
    }
    @Override
    public LogSource.Builder definition(@Nullable String definition) {
      this.definition = definition;
      return this;
    }
    @Override
    public LogSource build() {
      return new AutoValue_LogSource(
          this.category,
          this.product,
          this.service,
          this.definition);
    }
  }
}
