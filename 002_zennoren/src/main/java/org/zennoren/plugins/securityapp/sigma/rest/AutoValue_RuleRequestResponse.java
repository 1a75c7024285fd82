/*
 * Immutable value describing a rule: a nullable id, the required ruleSource text, and the same
 * stream, notification, timing, cron, filter and event settings as an import configuration.
 * Instances come from the Builder. Its setters reject a null required reference at once, and its
 * build() lists every required value that was never set. toBuilder() copies every value of an
 * existing instance into a new Builder, so a caller can change a few fields and build a modified
 * copy while the original's fields stay as they were. equals and hashCode cover all fourteen
 * values in declaration order, and treat null as equal only to null.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

final class AutoValue_RuleRequestResponse extends RuleRequestResponse {

  /**
   * Nullable, unlike the id of an import configuration; build() does not require it, so instances
   * without an id build successfully.
   */
  private final @Nullable String id;

  /**
   * Required: the setter rejects null, and build() reports it if it was never set.
   */
  private final String ruleSource;

  private final @Nullable String remediationSteps;

  private final Set<String> streams;

  private final Set<String> streamCategories;

  private final Set<String> notifications;

  /**
   * Held as a primitive; "unset" versus 0 is tracked only by the builder's boxed field.
   */
  private final long searchWithinMs;

  private final long executeEveryMs;

  /**
   * build() requires this flag but accepts it together with any value, including null, of
   * cronExpression and cronTimezone.
   */
  private final boolean useCronScheduling;

  private final @Nullable String cronExpression;

  private final @Nullable String cronTimezone;

  private final List<UsedSearchFilter> filters;

  private final @Nullable String eventProcedureId;

  /**
   * A fresh builder starts this as Optional.empty(), and the setter wraps its argument with
   * Optional.ofNullable, so an absent template is an empty Optional rather than null.
   */
  private final Optional<String> eventSummaryTemplate;

  private AutoValue_RuleRequestResponse(
      @Nullable String id,
      String ruleSource,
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
      Optional<String> eventSummaryTemplate) {
    this.id = id;
    this.ruleSource = ruleSource;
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
  }

  @Override
  public @Nullable String id() {
    return id;
  }

  @Override
  public String ruleSource() {
    return ruleSource;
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
  public String toString() {
    return "RuleRequestResponse{"
        + "id=" + id + ", "
        + "ruleSource=" + ruleSource + ", "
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
        + "eventSummaryTemplate=" + eventSummaryTemplate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RuleRequestResponse) {
      RuleRequestResponse that = (RuleRequestResponse) o;
      // id heads the comparison with a null-safe check because it is nullable here; ruleSource is
      // compared directly because build() guarantees it. The other values follow in field order,
      // all read through the abstract accessors, so equal values in another implementation also
      // match.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.ruleSource.equals(that.ruleSource())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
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
          && this.eventSummaryTemplate.equals(that.eventSummaryTemplate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id adds 0 after the first multiply, so an instance without an id carries 1000003 into
    // the next step.
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= ruleSource.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    h$ *= 1000003;
    // This is the same fold that Long.hashCode uses. A window of 3600000 fits in 32 bits, so (v
    // >>> 32) is 0 and the value 3600000 itself is mixed in.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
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
    return h$;
  }

  @Override
  public RuleRequestResponse.Builder toBuilder() {
    // Returns a builder preloaded with this instance's values, so calling build() on it without
    // changes yields an instance equal to this one.
    return new AutoValue_RuleRequestResponse.Builder(this);
  }

  static final class Builder extends RuleRequestResponse.Builder {
    /**
     * The nullable id needs no presence check; it stays null when never set.
     */
    private String id;
    private String ruleSource;
    private String remediationSteps;
    private Set<String> streams;
    private Set<String> streamCategories;
    private Set<String> notifications;
    /**
     * Boxed so that build() can tell "never set" from 0.
     */
    private Long searchWithinMs;
    private Long executeEveryMs;
    private Boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    private List<UsedSearchFilter> filters;
    private String eventProcedureId;
    private Optional<String> eventSummaryTemplate = Optional.empty();
    Builder() {
    }
    /**
     * Copies each value through the accessors. The long and boolean values are boxed on the way
     * in, so every required field counts as set.
     */
    private Builder(RuleRequestResponse source) {
      this.id = source.id();
      this.ruleSource = source.ruleSource();
      this.remediationSteps = source.remediationSteps();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.notifications = source.notifications();
      this.searchWithinMs = source.searchWithinMs();
      this.executeEveryMs = source.executeEveryMs();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      this.filters = source.filters();
      this.eventProcedureId = source.eventProcedureId();
      this.eventSummaryTemplate = source.eventSummaryTemplate();
    }
    @Override
    public RuleRequestResponse.Builder id(@Nullable String id) {
      // Accepts null, which clears an id copied in by toBuilder().
      this.id = id;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder ruleSource(String ruleSource) {
      // Rejects null immediately, so a required value cannot be cleared once set, including one
      // copied by toBuilder().
      if (ruleSource == null) {
        throw new NullPointerException("Null ruleSource");
      }
      this.ruleSource = ruleSource;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder remediationSteps(@Nullable String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      // Stored by reference, not copied, so the built instance shares the caller's set.
      this.streams = streams;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder streamCategories(Set<String> streamCategories) {
      if (streamCategories == null) {
        throw new NullPointerException("Null streamCategories");
      }
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder notifications(Set<String> notifications) {
      if (notifications == null) {
        throw new NullPointerException("Null notifications");
      }
      this.notifications = notifications;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder cronExpression(@Nullable String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder cronTimezone(@Nullable String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder eventProcedureId(@Nullable String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    @Override
    public RuleRequestResponse.Builder eventSummaryTemplate(@Nullable String eventSummaryTemplate) {
      // Null becomes Optional.empty(), so passing null removes a template copied from another
      // instance.
      this.eventSummaryTemplate = Optional.ofNullable(eventSummaryTemplate);
      return this;
    }
    @Override
    public RuleRequestResponse build() {
      // The required checks cover ruleSource but not id; with only ruleSource and filters missing,
      // the message is "Missing required properties: ruleSource filters".
      String missing = "";
      if (this.ruleSource == null) {
        missing += " ruleSource";
      }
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
      // Unboxes the Long and Boolean values, which cannot be null here because of the checks
      // above.
      return new AutoValue_RuleRequestResponse(
          this.id,
          this.ruleSource,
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
          this.eventSummaryTemplate);
    }
  }
}
