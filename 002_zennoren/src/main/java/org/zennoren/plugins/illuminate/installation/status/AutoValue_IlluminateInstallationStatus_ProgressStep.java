/*
 * Holds an immutable record of one installation step: the step identifier, in-progress, complete
 * and successful flags, a title and an optional description, mapped to JSON keys through Jackson.
 * Instances come only from the nested Builder, whose build() checks that the step, the title and
 * all three flags were supplied. toBuilder() copies an existing step into a Builder, so a caller
 * can change one flag and rebuild. equals and hashCode cover all six fields in the same order.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_IlluminateInstallationStatus_ProgressStep extends IlluminateInstallationStatus.ProgressStep {

  /**
   * Required; equals and hashCode call methods on it directly, which the builder's checks make
   * possible.
   */
  private final IlluminateInstallationStatus.ProgressStep.Step step;

  private final boolean installInProgress;

  private final boolean complete;

  private final boolean successful;

  private final String title;

  private final @Nullable String description;

  /**
   * Private, reached only from Builder.build() after its checks, so only description can be null
   * here.
   */
  private AutoValue_IlluminateInstallationStatus_ProgressStep(
      IlluminateInstallationStatus.ProgressStep.Step step,
      boolean installInProgress,
      boolean complete,
      boolean successful,
      String title,
      @Nullable String description) {
    this.step = step;
    this.installInProgress = installInProgress;
    this.complete = complete;
    this.successful = successful;
    this.title = title;
    this.description = description;
  }

  /**
   * Serialized under the uppercase key "STEP", while the other keys here are lowercase.
   */
  @JsonProperty("STEP")
  @Override
  public IlluminateInstallationStatus.ProgressStep.Step step() {
    return step;
  }

  @JsonProperty("install_in_progress")
  @Override
  public boolean installInProgress() {
    return installInProgress;
  }

  @JsonProperty("complete")
  @Override
  public boolean complete() {
    return complete;
  }

  @JsonProperty("successful")
  @Override
  public boolean successful() {
    return successful;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  /**
   * The only nullable property; equals and hashCode handle its null case explicitly.
   */
  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "ProgressStep{"
        + "step=" + step + ", "
        + "installInProgress=" + installInProgress + ", "
        + "complete=" + complete + ", "
        + "successful=" + successful + ", "
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ProgressStep implementation and reads it through accessors; step and title are
    // compared with equals, and the three flags by value.
    if (o instanceof IlluminateInstallationStatus.ProgressStep) {
      IlluminateInstallationStatus.ProgressStep that = (IlluminateInstallationStatus.ProgressStep) o;
      return this.step.equals(that.step())
          && this.installInProgress == that.installInProgress()
          && this.complete == that.complete()
          && this.successful == that.successful()
          && this.title.equals(that.title())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds fields in equals order, multiplying by 1000003 and then XOR-ing; each boolean adds
    // 1231 or 1237, and a null description adds 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= step.hashCode();
    h$ *= 1000003;
    h$ ^= installInProgress ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= complete ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= successful ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    return h$;
  }

  @Override
  public IlluminateInstallationStatus.ProgressStep.Builder toBuilder() {
    // Returns a builder already holding every value, so calling build() on it right away yields an
    // equal step.
    return new Builder(this);
  }

  static final class Builder extends IlluminateInstallationStatus.ProgressStep.Builder {
    private IlluminateInstallationStatus.ProgressStep.Step step;
    private boolean installInProgress;
    private boolean complete;
    private boolean successful;
    private @org.jspecify.annotations.Nullable String title;
    private String description;
    /**
     * Bits 1, 2 and 4 record that installInProgress, complete and successful were set; 7 means all
     * three.
     */
    private byte set$0;

    Builder() {
    }

    Builder(IlluminateInstallationStatus.ProgressStep source) {
      this.step = source.step();
      this.installInProgress = source.installInProgress();
      this.complete = source.complete();
      this.successful = source.successful();
      this.title = source.title();
      this.description = source.description();
      // All three flag bits are set, since the source step already holds real values for them.
      set$0 = (byte) 7;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder step(IlluminateInstallationStatus.ProgressStep.Step step) {
      if (step == null) {
        throw new NullPointerException("Null step");
      }
      this.step = step;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder installInProgress(boolean installInProgress) {
      this.installInProgress = installInProgress;
      // Sets the bit even for false, because the boolean alone cannot show that the setter was
      // called.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder complete(boolean complete) {
      this.complete = complete;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder successful(boolean successful) {
      this.successful = successful;
      // Third flag bit; only after all three flag setters (1|2|4 = 7) does the count check in
      // build() pass.
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep.Builder description(String description) {
      this.description = description;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.ProgressStep build() {
      // For example, a builder with step and title set but only complete called has set$0 equal to
      // 2, so build() reports " installInProgress successful" as missing.
      if (set$0 != 7
          || this.step == null
          || this.title == null) {
        StringBuilder missing = new StringBuilder();
        if (this.step == null) {
          missing.append(" step");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" installInProgress");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" complete");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" successful");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // description passes through even when null, since it is the one optional value.
      return new AutoValue_IlluminateInstallationStatus_ProgressStep(
          this.step,
          this.installInProgress,
          this.complete,
          this.successful,
          this.title,
          this.description);
    }
  }

}
