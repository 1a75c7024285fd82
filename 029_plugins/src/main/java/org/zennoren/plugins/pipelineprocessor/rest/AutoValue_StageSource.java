/*
 * Immutable value describing one stage: its stage number, a matchAll flag and a list of rule
 * strings, each exposed as a JSON property. Instances come from the nested Builder, which holds
 * the primitives in boxed fields so an unset value can be told apart from 0 or false. build
 * reports all unset fields in one exception, and toBuilder seeds a Builder from an existing
 * instance.
 */
package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_StageSource extends StageSource {

  private final int stage;
  private final boolean matchAll;
  private final List<String> rules;

  /**
   * Only rules can be null-checked here; stage and matchAll are primitives whose presence build
   * has already checked.
   */
  private AutoValue_StageSource(
      int stage,
      boolean matchAll,
      List<String> rules) {
    this.stage = stage;
    this.matchAll = matchAll;
    if (rules == null) {
      throw new NullPointerException("Null rules");
    }
    this.rules = rules;
  }

  @JsonProperty
  @Override
  public int stage() {
    return stage;
  }

  @JsonProperty
  @Override
  public boolean matchAll() {
    return matchAll;
  }

  @JsonProperty
  @Override
  public List<String> rules() {
    return rules;
  }

  @Override
  public String toString() {
    return "StageSource{"
        + "stage=" + stage + ", "
        + "matchAll=" + matchAll + ", "
        + "rules=" + rules
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StageSource) {
      StageSource that = (StageSource) o;
      return (this.stage == that.stage())
           && (this.matchAll == that.matchAll())
           && this.rules.equals(that.rules());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // stage is folded in as its raw int value; matchAll uses 1231 for true and 1237 for false, the
    // same constants Boolean.hashCode returns.
    h ^= this.stage;
    h *= 1000003;
    h ^= this.matchAll ? 1231 : 1237;
    h *= 1000003;
    h ^= this.rules.hashCode();
    return h;
  }

  @Override
  public StageSource.Builder toBuilder() {
    return new AutoValue_StageSource.Builder(this);
  }

  static final class Builder extends StageSource.Builder {
    /**
     * Boxed so that null means never set; a Builder made with the no-argument constructor starts
     * with all three fields null.
     */
    private Integer stage;
    private Boolean matchAll;
    private List<String> rules;
    Builder() {
    }
    Builder(StageSource source) {
      this.stage = source.stage();
      this.matchAll = source.matchAll();
      this.rules = source.rules();
    }
    @Override
    public StageSource.Builder stage(int stage) {
      this.stage = stage;
      return this;
    }
    @Override
    public StageSource.Builder matchAll(boolean matchAll) {
      this.matchAll = matchAll;
      return this;
    }
    @Override
    public StageSource.Builder rules(List<String> rules) {
      this.rules = rules;
      return this;
    }
    @Override
    public StageSource build() {
      // For example, calling only stage(2) and then build() throws "Missing required properties:
      // matchAll rules".
      String missing = "";
      if (this.stage == null) {
        missing += " stage";
      }
      if (this.matchAll == null) {
        missing += " matchAll";
      }
      if (this.rules == null) {
        missing += " rules";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed stage and matchAll are unboxed here, which is reached only after the null checks
      // above have passed.
      return new AutoValue_StageSource(
          this.stage,
          this.matchAll,
          this.rules);
    }
  }

}
