/*
 * Holds one immutable summary of a Sigma rule as final fields, with accessors that also carry the
 * JSON property names used when it is serialized. Instances are made only through the nested
 * Builder: callers chain its setters, then build() checks that every required value was supplied
 * before calling the private constructor. toBuilder() works the other way, loading every field of
 * an existing summary into a new Builder so a caller can change a few values and build a fresh
 * instance. equals and hashCode cover every field, so two summaries match only when all values
 * match.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

/**
 * Fields marked Nullable may hold null. The others are non-null only because the Builder rejects
 * null for them; the constructor itself checks nothing.
 */
final class AutoValue_SigmaRuleSummary extends SigmaRuleSummary {

  @jakarta.annotation.Nullable
  private final String id;

  @jakarta.annotation.Nullable
  private final String scope;

  @jakarta.annotation.Nullable
  private final EntitySource entitySource;

  /**
   * Required; Builder.type() throws on null and build() refuses to run until it is set.
   */
  private final String type;

  private final String title;

  private final String level;

  @jakarta.annotation.Nullable
  private final String status;

  @jakarta.annotation.Nullable
  private final DateTime lastRun;

  private final DateTime updatedAt;

  private final boolean enabled;

  private final String ruleSource;

  @jakarta.annotation.Nullable
  private final String remediationSteps;

  /**
   * Holds the ImmutableSet that the Builder made with ImmutableSet.copyOf, so later changes to the
   * caller's original set do not show up here.
   */
  private final ImmutableSet<String> streams;

  private final ImmutableSet<String> streamCategories;

  private final ImmutableSet<String> notifications;

  /**
   * A bare count whose unit is kept separately in searchWithinUnit; this class never converts or
   * combines the two.
   */
  private final long searchWithin;

  /**
   * A bare count paired with executeEveryUnit, stored the same way as searchWithin.
   */
  private final long executeEvery;

  private final String searchWithinUnit;

  private final String executeEveryUnit;

  /**
   * No check ties cronExpression or cronTimezone to this flag; either may be null whatever the
   * flag's value.
   */
  private final boolean useCronScheduling;

  @jakarta.annotation.Nullable
  private final String cronExpression;

  @jakarta.annotation.Nullable
  private final String cronTimezone;

  /**
   * Stored as the exact List reference the Builder received; only null is rejected, so the
   * contents are whatever the caller passed.
   */
  private final List<UsedSearchFilter> filters;

  private final String eventDefinitionId;

  private final String query;

  private final boolean isHuntingQuery;

  private final boolean useEventDefinitionReplay;

  @jakarta.annotation.Nullable
  private final String eventProcedureId;

  /**
   * Absence is an empty Optional rather than null: the Builder starts this field empty and wraps
   * any null input with Optional.ofNullable.
   */
  private final Optional<String> eventSummaryTemplate;

  /**
   * Assigns each argument in declaration order with no validation, so build() is the only place
   * where missing required values are caught.
   */
  private AutoValue_SigmaRuleSummary(
      @jakarta.annotation.Nullable String id,
      @jakarta.annotation.Nullable String scope,
      @jakarta.annotation.Nullable EntitySource entitySource,
      String type,
      String title,
      String level,
      @jakarta.annotation.Nullable String status,
      @jakarta.annotation.Nullable DateTime lastRun,
      DateTime updatedAt,
      boolean enabled,
      String ruleSource,
      @jakarta.annotation.Nullable String remediationSteps,
      ImmutableSet<String> streams,
      ImmutableSet<String> streamCategories,
      ImmutableSet<String> notifications,
      long searchWithin,
      long executeEvery,
      String searchWithinUnit,
      String executeEveryUnit,
      boolean useCronScheduling,
      @jakarta.annotation.Nullable String cronExpression,
      @jakarta.annotation.Nullable String cronTimezone,
      List<UsedSearchFilter> filters,
      String eventDefinitionId,
      String query,
      boolean isHuntingQuery,
      boolean useEventDefinitionReplay,
      @jakarta.annotation.Nullable String eventProcedureId,
      Optional<String> eventSummaryTemplate) {
    this.id = id;
    this.scope = scope;
    this.entitySource = entitySource;
    this.type = type;
    this.title = title;
    this.level = level;
    this.status = status;
    this.lastRun = lastRun;
    this.updatedAt = updatedAt;
    this.enabled = enabled;
    this.ruleSource = ruleSource;
    this.remediationSteps = remediationSteps;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.notifications = notifications;
    this.searchWithin = searchWithin;
    this.executeEvery = executeEvery;
    this.searchWithinUnit = searchWithinUnit;
    this.executeEveryUnit = executeEveryUnit;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
    this.filters = filters;
    this.eventDefinitionId = eventDefinitionId;
    this.query = query;
    this.isHuntingQuery = isHuntingQuery;
    this.useEventDefinitionReplay = useEventDefinitionReplay;
    this.eventProcedureId = eventProcedureId;
    this.eventSummaryTemplate = eventSummaryTemplate;
  }

  @JsonProperty("id")
  @jakarta.annotation.Nullable
  @Override
  public String id() {
    return id;
  }

  /**
   * The JSON name carries a leading underscore ("_scope") and does not match the accessor name, so
   * clients must read that key.
   */
  @JsonProperty("_scope")
  @jakarta.annotation.Nullable
  @Override
  public String scope() {
    return scope;
  }

  /**
   * Serialized under "_entity_source", with the same underscore prefix as scope.
   */
  @JsonProperty("_entity_source")
  @jakarta.annotation.Nullable
  @Override
  public EntitySource entitySource() {
    return entitySource;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("level")
  @Override
  public String level() {
    return level;
  }

  @JsonProperty("status")
  @jakarta.annotation.Nullable
  @Override
  public String status() {
    return status;
  }

  @JsonProperty("last_run")
  @jakarta.annotation.Nullable
  @Override
  public DateTime lastRun() {
    return lastRun;
  }

  @JsonProperty("updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  /**
   * The accessor is ruleSource, but the JSON key is plain "source".
   */
  @JsonProperty("source")
  @Override
  public String ruleSource() {
    return ruleSource;
  }

  /**
   * In JSON output this value passes through HTMLSanitizerConverter, so serialized output can
   * differ from the raw field, while equals, hashCode and toString all use the raw stored string.
   */
  @JsonProperty("remediation_steps")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @jakarta.annotation.Nullable
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty("streams")
  @Override
  public ImmutableSet<String> streams() {
    return streams;
  }

  @JsonProperty("stream_categories")
  @Override
  public ImmutableSet<String> streamCategories() {
    return streamCategories;
  }

  @JsonProperty("notifications")
  @Override
  public ImmutableSet<String> notifications() {
    return notifications;
  }

  @JsonProperty("search_within")
  @Override
  public long searchWithin() {
    return searchWithin;
  }

  @JsonProperty("execute_every")
  @Override
  public long executeEvery() {
    return executeEvery;
  }

  @JsonProperty("search_within_unit")
  @Override
  public String searchWithinUnit() {
    return searchWithinUnit;
  }

  @JsonProperty("execute_every_unit")
  @Override
  public String executeEveryUnit() {
    return executeEveryUnit;
  }

  @JsonProperty("use_cron_scheduling")
  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @JsonProperty("cron_expression")
  @jakarta.annotation.Nullable
  @Override
  public String cronExpression() {
    return cronExpression;
  }

  @JsonProperty("cron_timezone")
  @jakarta.annotation.Nullable
  @Override
  public String cronTimezone() {
    return cronTimezone;
  }

  @JsonProperty("filters")
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty("event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty("query")
  @Override
  public String query() {
    return query;
  }

  @JsonProperty("is_hunting_query")
  @Override
  public boolean isHuntingQuery() {
    return isHuntingQuery;
  }

  @JsonProperty("use_event_definition_replay")
  @Override
  public boolean useEventDefinitionReplay() {
    return useEventDefinitionReplay;
  }

  @JsonProperty("event_procedure_id")
  @jakarta.annotation.Nullable
  @Override
  public String eventProcedureId() {
    return eventProcedureId;
  }

  /**
   * Never null when built through the Builder; callers test isPresent() rather than checking for
   * null.
   */
  @JsonProperty("event_summary_template")
  @Override
  public Optional<String> eventSummaryTemplate() {
    return eventSummaryTemplate;
  }

  /**
   * Lists every field in declaration order. Null fields print as "null", and the optional prints
   * as "Optional.empty" or "Optional[text]".
   */
  @Override
  public String toString() {
    return "SigmaRuleSummary{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "entitySource=" + entitySource + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "level=" + level + ", "
        + "status=" + status + ", "
        + "lastRun=" + lastRun + ", "
        + "updatedAt=" + updatedAt + ", "
        + "enabled=" + enabled + ", "
        + "ruleSource=" + ruleSource + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "notifications=" + notifications + ", "
        + "searchWithin=" + searchWithin + ", "
        + "executeEvery=" + executeEvery + ", "
        + "searchWithinUnit=" + searchWithinUnit + ", "
        + "executeEveryUnit=" + executeEveryUnit + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone + ", "
        + "filters=" + filters + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "query=" + query + ", "
        + "isHuntingQuery=" + isHuntingQuery + ", "
        + "useEventDefinitionReplay=" + useEventDefinitionReplay + ", "
        + "eventProcedureId=" + eventProcedureId + ", "
        + "eventSummaryTemplate=" + eventSummaryTemplate
        + "}";
  }

  /**
   * Compares field by field in declaration order and stops at the first mismatch.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SigmaRuleSummary and reads the other side through its accessors, so equality
    // does not depend on the other object being this concrete class.
    if (o instanceof SigmaRuleSummary) {
      SigmaRuleSummary that = (SigmaRuleSummary) o;
      // Nullable fields use a null-safe test: both null counts as equal, and exactly one null
      // counts as unequal. Required fields call equals directly because build() guarantees they
      // are non-null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.scope == null ? that.scope() == null : this.scope.equals(that.scope()))
          && (this.entitySource == null ? that.entitySource() == null : this.entitySource.equals(that.entitySource()))
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && this.level.equals(that.level())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && this.updatedAt.equals(that.updatedAt())
          && this.enabled == that.enabled()
          && this.ruleSource.equals(that.ruleSource())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.streams.equals(that.streams())
          && this.streamCategories.equals(that.streamCategories())
          && this.notifications.equals(that.notifications())
          && this.searchWithin == that.searchWithin()
          && this.executeEvery == that.executeEvery()
          && this.searchWithinUnit.equals(that.searchWithinUnit())
          && this.executeEveryUnit.equals(that.executeEveryUnit())
          && this.useCronScheduling == that.useCronScheduling()
          && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
          && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()))
          && this.filters.equals(that.filters())
          && this.eventDefinitionId.equals(that.eventDefinitionId())
          && this.query.equals(that.query())
          && this.isHuntingQuery == that.isHuntingQuery()
          && this.useEventDefinitionReplay == that.useEventDefinitionReplay()
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()))
          && this.eventSummaryTemplate.equals(that.eventSummaryTemplate());
    }
    return false;
  }

  /**
   * Uses the same fields as equals, so equal summaries always give equal hashes.
   */
  @Override
  public int hashCode() {
    // Starts at 1 and, for each field, multiplies by 1000003 and then XORs in the field's hash.
    // Int overflow wraps silently, and the result mixes field order into the hash.
    int h = 1;
    h *= 1000003;
    // Null contributes 0, which keeps this consistent with the null-safe comparison in equals.
    h ^= (id == null) ? 0 : this.id.hashCode();
    h *= 1000003;
    h ^= (scope == null) ? 0 : this.scope.hashCode();
    h *= 1000003;
    h ^= (entitySource == null) ? 0 : this.entitySource.hashCode();
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.title.hashCode();
    h *= 1000003;
    h ^= this.level.hashCode();
    h *= 1000003;
    h ^= (status == null) ? 0 : this.status.hashCode();
    h *= 1000003;
    h ^= (lastRun == null) ? 0 : this.lastRun.hashCode();
    h *= 1000003;
    h ^= this.updatedAt.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the same values Boolean.hashCode returns for true and false.
    h ^= this.enabled ? 1231 : 1237;
    h *= 1000003;
    h ^= this.ruleSource.hashCode();
    h *= 1000003;
    h ^= (remediationSteps == null) ? 0 : this.remediationSteps.hashCode();
    h *= 1000003;
    h ^= this.streams.hashCode();
    h *= 1000003;
    h ^= this.streamCategories.hashCode();
    h *= 1000003;
    h ^= this.notifications.hashCode();
    h *= 1000003;
    // Folds the 64-bit value into 32 bits the same way Long.hashCode does. For example, 5 gives (0
    // ^ 5) = 5, and 4294967296 (2^32) gives (1 ^ 2^32) cast to int = 1.
    h ^= (int) ((searchWithin >>> 32) ^ searchWithin);
    h *= 1000003;
    h ^= (int) ((executeEvery >>> 32) ^ executeEvery);
    h *= 1000003;
    h ^= this.searchWithinUnit.hashCode();
    h *= 1000003;
    h ^= this.executeEveryUnit.hashCode();
    h *= 1000003;
    h ^= this.useCronScheduling ? 1231 : 1237;
    h *= 1000003;
    h ^= (cronExpression == null) ? 0 : this.cronExpression.hashCode();
    h *= 1000003;
    h ^= (cronTimezone == null) ? 0 : this.cronTimezone.hashCode();
    h *= 1000003;
    h ^= this.filters.hashCode();
    h *= 1000003;
    h ^= this.eventDefinitionId.hashCode();
    h *= 1000003;
    h ^= this.query.hashCode();
    h *= 1000003;
    h ^= this.isHuntingQuery ? 1231 : 1237;
    h *= 1000003;
    h ^= this.useEventDefinitionReplay ? 1231 : 1237;
    h *= 1000003;
    h ^= (eventProcedureId == null) ? 0 : this.eventProcedureId.hashCode();
    h *= 1000003;
    h ^= this.eventSummaryTemplate.hashCode();
    return h;
  }

  /**
   * The returned Builder starts with every value of this instance and all primitive flags marked
   * set, so calling build() on it unchanged yields an equal summary.
   */
  @Override
  public SigmaRuleSummary.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Mutable and not thread-safe; it collects values through chained setters that each return this.
   * An instance can be built more than once, and later changes do not affect summaries already
   * built.
   */
  static final class Builder extends SigmaRuleSummary.Builder {
    private String id;
    private String scope;
    private EntitySource entitySource;
    /**
     * For required object fields, null means "not yet set"; build() uses that null to detect and
     * report the missing value.
     */
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String level;
    private String status;
    private DateTime lastRun;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    /**
     * Primitives cannot be null, so whether they were set is tracked in set$0 instead of in the
     * field itself.
     */
    private boolean enabled;
    private @org.jspecify.annotations.Nullable String ruleSource;
    private String remediationSteps;
    private @org.jspecify.annotations.Nullable ImmutableSet<String> streams;
    private @org.jspecify.annotations.Nullable ImmutableSet<String> streamCategories;
    private @org.jspecify.annotations.Nullable ImmutableSet<String> notifications;
    private long searchWithin;
    private long executeEvery;
    private @org.jspecify.annotations.Nullable String searchWithinUnit;
    private @org.jspecify.annotations.Nullable String executeEveryUnit;
    private boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    private @org.jspecify.annotations.Nullable List<UsedSearchFilter> filters;
    private @org.jspecify.annotations.Nullable String eventDefinitionId;
    private @org.jspecify.annotations.Nullable String query;
    private boolean isHuntingQuery;
    private boolean useEventDefinitionReplay;
    private String eventProcedureId;
    /**
     * The default of empty makes this the one non-primitive field that needs no setter call before
     * build().
     */
    private Optional<String> eventSummaryTemplate = Optional.empty();
    /**
     * Bitmask of the required primitive setters that have been called: 1 enabled, 2 searchWithin,
     * 4 executeEvery, 8 useCronScheduling, 16 isHuntingQuery, 32 useEventDefinitionReplay. All six
     * bits set gives 63.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies each value from the source through its accessors; this is the path toBuilder() uses.
     */
    Builder(SigmaRuleSummary source) {
      this.id = source.id();
      this.scope = source.scope();
      this.entitySource = source.entitySource();
      this.type = source.type();
      this.title = source.title();
      this.level = source.level();
      this.status = source.status();
      this.lastRun = source.lastRun();
      this.updatedAt = source.updatedAt();
      this.enabled = source.enabled();
      this.ruleSource = source.ruleSource();
      this.remediationSteps = source.remediationSteps();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.notifications = source.notifications();
      this.searchWithin = source.searchWithin();
      this.executeEvery = source.executeEvery();
      this.searchWithinUnit = source.searchWithinUnit();
      this.executeEveryUnit = source.executeEveryUnit();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      this.filters = source.filters();
      this.eventDefinitionId = source.eventDefinitionId();
      this.query = source.query();
      this.isHuntingQuery = source.isHuntingQuery();
      this.useEventDefinitionReplay = source.useEventDefinitionReplay();
      this.eventProcedureId = source.eventProcedureId();
      this.eventSummaryTemplate = source.eventSummaryTemplate();
      // 63 is 1+2+4+8+16+32, which marks all six primitives as supplied because the source already
      // holds values for them.
      set$0 = (byte) 63;
    }

    /**
     * Nullable properties such as id, scope, status and cronExpression accept null with no check,
     * and null is then stored as is.
     */
    @Override
    public SigmaRuleSummary.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder scope(String scope) {
      this.scope = scope;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder entitySource(EntitySource entitySource) {
      this.entitySource = entitySource;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder type(String type) {
      // Required object setters throw as soon as they get null, so a bad value fails at the call
      // site rather than later in build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder level(String level) {
      if (level == null) {
        throw new NullPointerException("Null level");
      }
      this.level = level;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder status(String status) {
      this.status = status;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder lastRun(DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      // Records that enabled was set explicitly; otherwise false would be indistinguishable from
      // "never called".
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder ruleSource(String ruleSource) {
      if (ruleSource == null) {
        throw new NullPointerException("Null ruleSource");
      }
      this.ruleSource = ruleSource;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder remediationSteps(String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder streams(Set<String> streams) {
      // ImmutableSet.copyOf throws NullPointerException on a null set or a null element.
      // Duplicates collapse, so {"a","a"} becomes {"a"}.
      this.streams = ImmutableSet.copyOf(streams);
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder streamCategories(Set<String> streamCategories) {
      this.streamCategories = ImmutableSet.copyOf(streamCategories);
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder notifications(Set<String> notifications) {
      this.notifications = ImmutableSet.copyOf(notifications);
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder searchWithin(long searchWithin) {
      this.searchWithin = searchWithin;
      // Marks searchWithin as set, so an explicit 0 is accepted where a missing value would fail
      // build().
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder executeEvery(long executeEvery) {
      this.executeEvery = executeEvery;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder searchWithinUnit(String searchWithinUnit) {
      if (searchWithinUnit == null) {
        throw new NullPointerException("Null searchWithinUnit");
      }
      this.searchWithinUnit = searchWithinUnit;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder executeEveryUnit(String executeEveryUnit) {
      if (executeEveryUnit == null) {
        throw new NullPointerException("Null executeEveryUnit");
      }
      this.executeEveryUnit = executeEveryUnit;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder cronExpression(String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder cronTimezone(String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }

    /**
     * Unlike the set setters, this keeps the caller's list reference instead of making an
     * immutable copy.
     */
    @Override
    public SigmaRuleSummary.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder eventDefinitionId(String eventDefinitionId) {
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder isHuntingQuery(boolean isHuntingQuery) {
      this.isHuntingQuery = isHuntingQuery;
      set$0 |= (byte) 16;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder useEventDefinitionReplay(boolean useEventDefinitionReplay) {
      this.useEventDefinitionReplay = useEventDefinitionReplay;
      set$0 |= (byte) 32;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder eventProcedureId(String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }

    @Override
    public SigmaRuleSummary.Builder eventSummaryTemplate(@jakarta.annotation.Nullable String eventSummaryTemplate) {
      // Optional.ofNullable turns null into Optional.empty(), so passing null clears a template
      // that was set earlier.
      this.eventSummaryTemplate = Optional.ofNullable(eventSummaryTemplate);
      return this;
    }

    /**
     * Needs every required object field non-null and all six set$0 bits on; otherwise it throws
     * IllegalStateException and builds nothing.
     */
    @Override
    public SigmaRuleSummary build() {
      // Checked as a single condition so the valid path skips building the error message.
      if (set$0 != (byte) 63
          || this.type == null
          || this.title == null
          || this.level == null
          || this.updatedAt == null
          || this.ruleSource == null
          || this.streams == null
          || this.streamCategories == null
          || this.notifications == null
          || this.searchWithinUnit == null
          || this.executeEveryUnit == null
          || this.filters == null
          || this.eventDefinitionId == null
          || this.query == null) {
        // Collects the name of every missing property, not just the first one, in a fixed order
        // that mixes object fields and primitive flags.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.level == null) {
          missing.append(" level");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" enabled");
        }
        if (this.ruleSource == null) {
          missing.append(" ruleSource");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.streamCategories == null) {
          missing.append(" streamCategories");
        }
        if (this.notifications == null) {
          missing.append(" notifications");
        }
        if ((set$0 & (byte) 2) == 0) {
          missing.append(" searchWithin");
        }
        if ((set$0 & (byte) 4) == 0) {
          missing.append(" executeEvery");
        }
        if (this.searchWithinUnit == null) {
          missing.append(" searchWithinUnit");
        }
        if (this.executeEveryUnit == null) {
          missing.append(" executeEveryUnit");
        }
        if ((set$0 & (byte) 8) == 0) {
          missing.append(" useCronScheduling");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if (this.eventDefinitionId == null) {
          missing.append(" eventDefinitionId");
        }
        if (this.query == null) {
          missing.append(" query");
        }
        if ((set$0 & (byte) 16) == 0) {
          missing.append(" isHuntingQuery");
        }
        if ((set$0 & (byte) 32) == 0) {
          missing.append(" useEventDefinitionReplay");
        }
        // For example, if only title and enabled were never set, the message is "Missing required
        // properties: title enabled". Each name carries a leading space, so there is no separator
        // before the first one.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the current values by reference, so the instance shares the Builder's sets, list
      // and Optional.
      return new AutoValue_SigmaRuleSummary(
          this.id,
          this.scope,
          this.entitySource,
          this.type,
          this.title,
          this.level,
          this.status,
          this.lastRun,
          this.updatedAt,
          this.enabled,
          this.ruleSource,
          this.remediationSteps,
          this.streams,
          this.streamCategories,
          this.notifications,
          this.searchWithin,
          this.executeEvery,
          this.searchWithinUnit,
          this.executeEveryUnit,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone,
          this.filters,
          this.eventDefinitionId,
          this.query,
          this.isHuntingQuery,
          this.useEventDefinitionReplay,
          this.eventProcedureId,
          this.eventSummaryTemplate);
    }
  }

}
