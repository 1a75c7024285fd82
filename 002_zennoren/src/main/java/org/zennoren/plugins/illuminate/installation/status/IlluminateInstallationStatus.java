/*
 * Describes the stored state of an install: when it was created and last updated, the target
 * version, the chosen pack titles, whether an install is running, its ordered progress steps and a
 * summary of an earlier install. The same immutable classes serve Jackson, which builds them
 * through each Builder's create(), and the Mongo collection, which stores them under the string
 * keys declared here. Each builder() presets defaults, and because create() delegates to it,
 * fields absent from stored JSON take those defaults instead of failing. toBuilder gives changed
 * copies, which the status service uses to attach the inserted id.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@JsonDeserialize(builder = IlluminateInstallationStatus.Builder.class)
@AutoValue
public abstract class IlluminateInstallationStatus implements MongoEntity {

  /**
   * Keys shared by JSON mapping and queries, such as the status service sorting on UPDATED_AT.
   * Renaming one changes the stored key, so existing documents stored under the old key no longer
   * match it.
   */
  public static final String ID = "id";
  public static final String CREATED_AT = "created_at";
  public static final String UPDATED_AT = "updated_at";
  public static final String ILLUMINATE_VERSION = "illuminate_version";
  public static final String INSTALL_IN_PROGRESS = "install_in_progress";
  public static final String DISABLE_PACKS = "disable_packs";
  public static final String INSTALL_PROGRESS = "install_progress";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String COMPLETE = "complete";
  public static final String SUCCESSFUL = "successful";
  public static final String PACK_TITLES = "pack_titles";
  public static final String SPOTLIGHT_PACK_TITLES = "spotlight_pack_titles";
  public static final String PREVIOUS_INSTALL = "previous_install";

  /**
   * Null until the document is inserted. NON_NULL leaves the key out while it is null, and
   * ObjectId maps the string to a Mongo ObjectId.
   */
  @Override
  @Id
  @ObjectId
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(ID)
  public abstract String id();

  /**
   * The installer service measures its 15-minute timeout from this value, not from updatedAt.
   */
  @JsonProperty(CREATED_AT)
  public abstract DateTime createdAt();

  @JsonProperty(UPDATED_AT)
  public abstract DateTime updatedAt();

  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(ILLUMINATE_VERSION)
  public abstract String illuminateVersion();

  @JsonProperty(PACK_TITLES)
  public abstract Set<String> packTitles();

  @JsonProperty(SPOTLIGHT_PACK_TITLES)
  public abstract Set<String> spotlightPackTitles();

  @JsonProperty(INSTALL_IN_PROGRESS)
  public abstract boolean installInProgress();

  /**
   * Null in a default status. The factory fills it with steps in the order they run.
   */
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(INSTALL_PROGRESS)
  public abstract List<ProgressStep> installProgress();

  @JsonProperty(DISABLE_PACKS)
  public abstract boolean disablePacks();

  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(PREVIOUS_INSTALL)
  public abstract PreviousInstall previousInstall();

  /**
   * The two timestamps come from separate now() calls, so they can differ by a few milliseconds.
   * Version, progress, previous install and id stay null and every other field has a default, so
   * builder().build() succeeds with no further calls. The installer returns exactly such a status,
   * with installInProgress false, when none is stored.
   */
  public static Builder builder() {
    return new AutoValue_IlluminateInstallationStatus.Builder()
            .createdAt(DateTime.now(DateTimeZone.UTC))
            .updatedAt(DateTime.now(DateTimeZone.UTC))
            .packTitles(Set.of())
            .spotlightPackTitles(Set.of())
            .installInProgress(false)
            .disablePacks(false);
  }

  public abstract Builder toBuilder();

  @AutoValue.Builder
  public abstract static class Builder {

    @JsonCreator
    public static Builder create() {
      // Deserialization starts here, so the defaults from builder() survive for keys missing from
      // a document, while stored created_at or updated_at values override the now() times.
      return IlluminateInstallationStatus.builder();
    }

    @Id
    @ObjectId
    @JsonProperty(ID)
    public abstract Builder id(final String id);

    @JsonProperty(CREATED_AT)
    public abstract Builder createdAt(final DateTime createdAt);

    @JsonProperty(UPDATED_AT)
    public abstract Builder updatedAt(final DateTime updatedAt);

    @JsonProperty(ILLUMINATE_VERSION)
    public abstract Builder illuminateVersion(final String version);

    @JsonProperty(PACK_TITLES)
    public abstract Builder packTitles(final Set<String> packTitles);

    @JsonProperty(SPOTLIGHT_PACK_TITLES)
    public abstract Builder spotlightPackTitles(final Set<String> spotlightPackTitles);

    @JsonProperty(INSTALL_IN_PROGRESS)
    public abstract Builder installInProgress(final boolean installInProgress);

    @JsonProperty(DISABLE_PACKS)
    public abstract Builder disablePacks(final boolean disablePacks);

    @JsonProperty(INSTALL_PROGRESS)
    public abstract Builder installProgress(final List<ProgressStep> steps);

    @JsonProperty(PREVIOUS_INSTALL)
    public abstract Builder previousInstall(final PreviousInstall previousInstall);

    public abstract IlluminateInstallationStatus build();
  }

  /**
   * One entry in an install's step list. step and title have no default and must be set before
   * build(), while the three flags start false.
   */
  @JsonDeserialize(builder = IlluminateInstallationStatus.ProgressStep.Builder.class)
  @AutoValue
  public abstract static class ProgressStep {

    /**
     * The key for the step is the upper-case "STEP", unlike the snake_case keys of the other
     * fields.
     */
    public static final String STEP = "STEP";

    @JsonProperty(STEP)
    public abstract Step step();

    @JsonProperty(INSTALL_IN_PROGRESS)
    public abstract boolean installInProgress();

    @JsonProperty(COMPLETE)
    public abstract boolean complete();

    @JsonProperty(SUCCESSFUL)
    public abstract boolean successful();

    @JsonProperty(TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(DESCRIPTION)
    public abstract String description();

    public static ProgressStep.Builder builder() {
      return new AutoValue_IlluminateInstallationStatus_ProgressStep.Builder()
              .installInProgress(false)
              .complete(false)
              .successful(false);
    }

    public abstract ProgressStep.Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

      @JsonCreator
      public static ProgressStep.Builder create() {
        return ProgressStep.builder();
      }

      @JsonProperty(STEP)
      public abstract ProgressStep.Builder step(final Step step);

      @JsonProperty(INSTALL_IN_PROGRESS)
      public abstract ProgressStep.Builder installInProgress(final boolean installInProgress);

      @JsonProperty(COMPLETE)
      public abstract ProgressStep.Builder complete(final boolean complete);

      @JsonProperty(SUCCESSFUL)
      public abstract ProgressStep.Builder successful(final boolean successful);

      @JsonProperty(TITLE)
      public abstract ProgressStep.Builder title(final String title);

      @JsonProperty(DESCRIPTION)
      public abstract ProgressStep.Builder description(final String description);

      public abstract ProgressStep build();
    }

    /**
     * Declared in the same order in which the factory adds the steps, with pause and flush first
     * and restart and resume last.
     */
    public enum Step {
      PAUSE_PROCESSING,
      FLUSH_OUTPUT_BUFFER,
      ACTIVATE_BUNDLE,
      INSTALL_INDICES,
      ROTATING_INDICES,
      INSTALL_SPOTLIGHTS,
      RESTART_ILLUMINATE_PROCESSOR,
      RESUME_MESSAGE_PROCESSING
    }
  }

  /**
   * Summary of an earlier install. illuminateVersion, installedAt, successful and title have no
   * defaults, so build() fails unless each is set, while disablePacks and both title sets default
   * to false and empty.
   */
  @JsonDeserialize(builder = IlluminateInstallationStatus.PreviousInstall.Builder.class)
  @AutoValue
  public abstract static class PreviousInstall {

    public static final String INSTALLED_AT = "installed_at";

    @JsonProperty(ILLUMINATE_VERSION)
    public abstract String illuminateVersion();

    @JsonProperty(INSTALLED_AT)
    public abstract DateTime installedAt();

    @JsonProperty(SUCCESSFUL)
    public abstract boolean successful();

    @JsonProperty(DISABLE_PACKS)
    public abstract boolean disablePacks();

    @JsonProperty(TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(DESCRIPTION)
    public abstract String description();

    @JsonProperty(PACK_TITLES)
    public abstract Set<String> packTitles();

    @JsonProperty(SPOTLIGHT_PACK_TITLES)
    public abstract Set<String> spotlightPackTitles();

    public static PreviousInstall.Builder builder() {
      return new AutoValue_IlluminateInstallationStatus_PreviousInstall.Builder()
              .disablePacks(false)
              .packTitles(Set.of())
              .spotlightPackTitles(Set.of());
    }

    @AutoValue.Builder
    public abstract static class Builder {

      @JsonCreator
      public static PreviousInstall.Builder create() {
        return PreviousInstall.builder();
      }

      @JsonProperty(ILLUMINATE_VERSION)
      public abstract PreviousInstall.Builder illuminateVersion(final String version);

      @JsonProperty(INSTALLED_AT)
      public abstract PreviousInstall.Builder installedAt(final DateTime dateTime);

      @JsonProperty(SUCCESSFUL)
      public abstract PreviousInstall.Builder successful(final boolean successful);

      @JsonProperty(DISABLE_PACKS)
      public abstract PreviousInstall.Builder disablePacks(final boolean disablePacks);

      @JsonProperty(TITLE)
      public abstract PreviousInstall.Builder title(final String title);

      @JsonProperty(DESCRIPTION)
      public abstract PreviousInstall.Builder description(final String description);

      @JsonProperty(PACK_TITLES)
      public abstract PreviousInstall.Builder packTitles(final Set<String> packTitles);

      @JsonProperty(SPOTLIGHT_PACK_TITLES)
      public abstract PreviousInstall.Builder spotlightPackTitles(final Set<String> spotlightPackTitles);

      public abstract PreviousInstall build();
    }
  }
}
