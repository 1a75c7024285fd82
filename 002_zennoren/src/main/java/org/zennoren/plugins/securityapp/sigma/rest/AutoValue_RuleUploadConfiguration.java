/*
 * Immutable value with the settings for uploaded rules. It has the same stream, notification,
 * timing, cron, filter and event fields as the other rule values, but no id or rule source, plus
 * an optional EntityShareRequest. The Builder rejects a null required reference when it is set,
 * and build() names every required value that was never set before it calls the private
 * constructor. equals and hashCode cover all thirteen values, and treat nullable ones, including
 * shareRequest, as equal only when both are null or both are equal.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.security.shares.EntityShareRequest;

final class AutoValue_RuleUploadConfiguration extends RuleUploadConfiguration {

  /**
   * Optional text; build() lets it stay null.
   */
  private final @Nullable String remediationSteps;

  private final Set<String> streams;

  private final Set<String> streamCategories;

  private final Set<String> notifications;

  /**
   * A primitive here; the builder's Long tells "unset" apart from 0, and any long value is
   * accepted, negative ones included.
   */
  private final long searchWithinMs;

  private final long executeEveryMs;

  /**
   * build() requires a value but accepts it with or without cronExpression and cronTimezone.
   */
  private final boolean useCronScheduling;

  private final @Nullable String cronExpression;

  private final @Nullable String cronTimezone;

  private final List<UsedSearchFilter> filters;

  private final @Nullable String eventProcedureId;

  private final Optional<String> eventSummaryTemplate;

  /**
   * Nullable and not required; equality treats two null share requests as equal.
   */
  private final @Nullable EntityShareRequest shareRequest;

  /**
   * Private; only build() calls it, after all presence checks.
   */
  private AutoValue_RuleUploadConfiguration(
      @Nullable String remediationSteps,
      Set<String> streams,
      Set<String> streamCategories,
      Set<String> notifications,
      long searchWithinMs,
      long executeEveryMs,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone,
      List<UsedSearchFilter> filters,
      @Nullable String eventProcedureId,
      Optional<String> eventSummaryTemplate,
      @Nullable EntityShareRequest shareRequest) {
    this.remediationSteps = remediationSteps;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.notifications = notifications;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
    this.filters = filters;
    this.eventProcedureId = eventProcedureId;
    this.eventSummaryTemplate = eventSummaryTemplate;
    this.shareRequest = shareRequest;
  }

  @Override
  public @Nullable String remediationSteps() {
    return remediationSteps;
  }

  @Override
  public Set<String> streams() {
    return streams;
  }

  @Override
  public Set<String> streamCategories() {
    return streamCategories;
  }

  @Override
  public Set<String> notifications() {
    return notifications;
  }

  @Override
  public long searchWithinMs() {
    return searchWithinMs;
  }

  @Override
  public long executeEveryMs() {
    return executeEveryMs;
  }

  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @Override
  public @Nullable String cronExpression() {
    return cronExpression;
  }

  @Override
  public @Nullable String cronTimezone() {
    return cronTimezone;
  }

  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @Override
  public @Nullable String eventProcedureId() {
    return eventProcedureId;
  }

  @Override
  public Optional<String> eventSummaryTemplate() {
    return eventSummaryTemplate;
  }

  @Override
  public @Nullable EntityShareRequest shareRequest() {
    return shareRequest;
  }

  @Override
  public String toString() {
    return "RuleUploadConfiguration{"
        + "remediationSteps=" + remediationSteps + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "notifications=" + notifications + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone + ", "
        + "filters=" + filters + ", "
        + "eventProcedureId=" + eventProcedureId + ", "
        + "eventSummaryTemplate=" + eventSummaryTemplate + ", "
        + "shareRequest=" + shareRequest
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RuleUploadConfiguration) {
      RuleUploadConfiguration that = (RuleUploadConfiguration) o;
      // The comparison starts with a nullable field, so the first test uses the null-safe form.
      // The collections and primitives that follow are compared directly because build()
      // guarantees they are present.
      return (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.streams.equals(that.streams())
          && this.streamCategories.equals(that.streamCategories())
          && this.notifications.equals(that.notifications())
          && this.searchWithinMs == that.searchWithinMs()
          && this.executeEveryMs == that.executeEveryMs()
          && this.useCronScheduling == that.useCronScheduling()
          && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
          && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()))
          && this.filters.equals(that.filters())
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()))
          && this.eventSummaryTemplate.equals(that.eventSummaryTemplate())
          && (this.shareRequest == null ? that.shareRequest() == null : this.shareRequest.equals(that.shareRequest()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null remediationSteps contributes 0, leaving 1000003 after the first step.
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    h$ *= 1000003;
    // This is the same fold that Long.hashCode uses; 60000 has no bits above bit 31, so it enters
    // as 60000.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    // 1231 for true and 1237 for false, the same values Boolean.hashCode gives.
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (cronExpression == null) ? 0 : cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : cronTimezone.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : eventProcedureId.hashCode();
    h$ *= 1000003;
    h$ ^= eventSummaryTemplate.hashCode();
    h$ *= 1000003;
    // shareRequest is mixed in last and adds 0 when null, which matches its null-safe check in
    // equals.
    h$ ^= (shareRequest == null) ? 0 : shareRequest.hashCode();
    return h$;
  }

  static final class Builder extends RuleUploadConfiguration.Builder {
    private String remediationSteps;
    private Set<String> streams;
    private Set<String> streamCategories;
    private Set<String> notifications;
    /**
     * Boxed so that null means "never set", which build() reports as missing.
     */
    private Long searchWithinMs;
    private Long executeEveryMs;
    private Boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    private List<UsedSearchFilter> filters;
    private String eventProcedureId;
    /**
     * Defaults to empty, so an unset template is not reported as missing.
     */
    private Optional<String> eventSummaryTemplate = Optional.empty();
    /**
     * Stays null unless shareRequest(...) is called; build() passes it through as it is.
     */
    private EntityShareRequest shareRequest;
    Builder() {
    }
    @Override
    public RuleUploadConfiguration.Builder remediationSteps(@Nullable String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder streams(Set<String> streams) {
      // Rejects null at once, so a later call cannot clear a required reference.
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      // Kept by reference, so the built instance shares the caller's set.
      this.streams = streams;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder streamCategories(Set<String> streamCategories) {
      if (streamCategories == null) {
        throw new NullPointerException("Null streamCategories");
      }
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder notifications(Set<String> notifications) {
      if (notifications == null) {
        throw new NullPointerException("Null notifications");
      }
      this.notifications = notifications;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder cronExpression(@Nullable String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder cronTimezone(@Nullable String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder eventProcedureId(@Nullable String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder eventSummaryTemplate(@Nullable String eventSummaryTemplate) {
      // Null maps to Optional.empty(), replacing any template set before.
      this.eventSummaryTemplate = Optional.ofNullable(eventSummaryTemplate);
      return this;
    }
    @Override
    public RuleUploadConfiguration.Builder shareRequest(@Nullable EntityShareRequest shareRequest) {
      // Null is accepted and leaves the configuration without a share request.
      this.shareRequest = shareRequest;
      return this;
    }
    @Override
    public RuleUploadConfiguration build() {
      // Checks eight required values and collects all missing names. Because eventSummaryTemplate
      // starts as Optional.empty(), a fresh builder with nothing set fails listing "streams
      // streamCategories notifications searchWithinMs executeEveryMs useCronScheduling filters".
      String missing = "";
      if (this.streams == null) {
        missing += " streams";
      }
      if (this.streamCategories == null) {
        missing += " streamCategories";
      }
      if (this.notifications == null) {
        missing += " notifications";
      }
      if (this.searchWithinMs == null) {
        missing += " searchWithinMs";
      }
      if (this.executeEveryMs == null) {
        missing += " executeEveryMs";
      }
      if (this.useCronScheduling == null) {
        missing += " useCronScheduling";
      }
      if (this.filters == null) {
        missing += " filters";
      }
      if (this.eventSummaryTemplate == null) {
        missing += " eventSummaryTemplate";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxes searchWithinMs, executeEveryMs and useCronScheduling, which the checks above
      // guarantee are non-null.
      return new AutoValue_RuleUploadConfiguration(
          this.remediationSteps,
          this.streams,
          this.streamCategories,
          this.notifications,
          this.searchWithinMs,
          this.executeEveryMs,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone,
          this.filters,
          this.eventProcedureId,
          this.eventSummaryTemplate,
          this.shareRequest);
    }
  }
}
