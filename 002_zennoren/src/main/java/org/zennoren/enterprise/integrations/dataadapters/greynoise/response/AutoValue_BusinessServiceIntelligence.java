/*
 * Holds one immutable value made of a required found flag and seven optional strings. Callers set
 * values through the nested Builder's chained setters, and build() passes them to the private
 * constructor; build() fails if found was never set. Jackson reads the @JsonProperty names on the
 * accessors, so serialised keys include last_updated and trust_level, while toString prints the
 * Java names. equals and hashCode both go over all eight fields in the same fixed order.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_BusinessServiceIntelligence extends BusinessServiceIntelligence {

  private final boolean found;

  private final @Nullable String category;

  private final @Nullable String name;

  private final @Nullable String description;

  private final @Nullable String explanation;

  private final @Nullable String lastUpdated;

  private final @Nullable String reference;

  private final @Nullable String trustLevel;

  /**
   * Private, so only code inside this class, in practice Builder.build(), can create instances. No
   * checks are made here, so every string may arrive as null and is kept as null.
   */
  private AutoValue_BusinessServiceIntelligence(
      boolean found,
      @Nullable String category,
      @Nullable String name,
      @Nullable String description,
      @Nullable String explanation,
      @Nullable String lastUpdated,
      @Nullable String reference,
      @Nullable String trustLevel) {
    this.found = found;
    this.category = category;
    this.name = name;
    this.description = description;
    this.explanation = explanation;
    this.lastUpdated = lastUpdated;
    this.reference = reference;
    this.trustLevel = trustLevel;
  }

  /**
   * The annotation fixes the JSON key for each accessor. Only lastUpdated and trustLevel get keys
   * that differ from their Java names.
   */
  @JsonProperty(value = "found")
  @Override
  public boolean found() {
    return found;
  }

  @JsonProperty(value = "category")
  @Override
  public @Nullable String category() {
    return category;
  }

  @JsonProperty(value = "name")
  @Override
  public @Nullable String name() {
    return name;
  }

  @JsonProperty(value = "description")
  @Override
  public @Nullable String description() {
    return description;
  }

  @JsonProperty(value = "explanation")
  @Override
  public @Nullable String explanation() {
    return explanation;
  }

  @JsonProperty(value = "last_updated")
  @Override
  public @Nullable String lastUpdated() {
    return lastUpdated;
  }

  @JsonProperty(value = "reference")
  @Override
  public @Nullable String reference() {
    return reference;
  }

  @JsonProperty(value = "trust_level")
  @Override
  public @Nullable String trustLevel() {
    return trustLevel;
  }

  @Override
  public String toString() {
    return "BusinessServiceIntelligence{"
        + "found=" + found + ", "
        + "category=" + category + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "explanation=" + explanation + ", "
        + "lastUpdated=" + lastUpdated + ", "
        + "reference=" + reference + ", "
        + "trustLevel=" + trustLevel
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BusinessServiceIntelligence, not just this class, and reads the other object
    // through its accessors. Two null strings count as equal; a null on one side only makes the
    // result false.
    if (o instanceof BusinessServiceIntelligence) {
      BusinessServiceIntelligence that = (BusinessServiceIntelligence) o;
      return this.found == that.found()
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.explanation == null ? that.explanation() == null : this.explanation.equals(that.explanation()))
          && (this.lastUpdated == null ? that.lastUpdated() == null : this.lastUpdated.equals(that.lastUpdated()))
          && (this.reference == null ? that.reference() == null : this.reference.equals(that.reference()))
          && (this.trustLevel == null ? that.trustLevel() == null : this.trustLevel.equals(that.trustLevel()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1; for each field, multiplies by 1000003 and then XORs in the field's hash, and
    // int overflow simply wraps. A null field adds 0, and found adds 1231 for true or 1237 for
    // false. After the first field, h is 1000003 ^ 1231 = 1001100 for true or 1000003 ^ 1237 =
    // 1001110 for false. The field order matches equals, so equal values hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.found ? 1231 : 1237;
    h *= 1000003;
    h ^= (category == null) ? 0 : this.category.hashCode();
    h *= 1000003;
    h ^= (name == null) ? 0 : this.name.hashCode();
    h *= 1000003;
    h ^= (description == null) ? 0 : this.description.hashCode();
    h *= 1000003;
    h ^= (explanation == null) ? 0 : this.explanation.hashCode();
    h *= 1000003;
    h ^= (lastUpdated == null) ? 0 : this.lastUpdated.hashCode();
    h *= 1000003;
    h ^= (reference == null) ? 0 : this.reference.hashCode();
    h *= 1000003;
    h ^= (trustLevel == null) ? 0 : this.trustLevel.hashCode();
    return h;
  }

  /**
   * Each setter overwrites any earlier value and returns this for chaining. build() can be called
   * again on the same Builder to make another instance from the values it holds at that time.
   */
  static final class Builder extends BusinessServiceIntelligence.Builder {
    private boolean found;
    private String category;
    private String name;
    private String description;
    private String explanation;
    private String lastUpdated;
    private String reference;
    private String trustLevel;
    /**
     * Bit 1 records that found(...) was called. Without it, an unset primitive boolean could not
     * be told apart from an explicit false.
     */
    private byte set$0;
    
    @Override
    public BusinessServiceIntelligence.Builder found(boolean found) {
      this.found = found;
      set$0 |= 1;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder category(String category) {
      this.category = category;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder name(String name) {
      this.name = name;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder description(String description) {
      this.description = description;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder explanation(String explanation) {
      this.explanation = explanation;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder lastUpdated(String lastUpdated) {
      this.lastUpdated = lastUpdated;
      return this;
    }
    
    @Override
    public BusinessServiceIntelligence.Builder reference(String reference) {
      this.reference = reference;
      return this;
    }

    @Override
    public BusinessServiceIntelligence.Builder trustLevel(String trustLevel) {
      this.trustLevel = trustLevel;
      return this;
    }

    @Override
    public BusinessServiceIntelligence build() {
      // found is the only required property. If found was never called, set$0 is 0 and the message
      // reads "Missing required properties: found". Strings that were never set just become null.
      if (set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" found");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BusinessServiceIntelligence(
          this.found,
          this.category,
          this.name,
          this.description,
          this.explanation,
          this.lastUpdated,
          this.reference,
          this.trustLevel);
    }
  }

}
