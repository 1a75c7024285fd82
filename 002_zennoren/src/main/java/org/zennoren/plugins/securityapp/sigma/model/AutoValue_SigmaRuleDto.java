/*
 * Concrete immutable implementation of SigmaRuleDto and its Builder. The private constructor
 * stores the values it is given and each accessor returns its field, while equals, hashCode and
 * toString cover all 22 properties. An instance comes only from Builder.build, either from a fresh
 * builder or from one that toBuilder has preloaded with an existing DTO's values. Required
 * properties are checked twice: early by the setters that reject null and again in build, which
 * reports every missing one in a single IllegalStateException. Nullable properties may be left
 * unset and build as null.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import org.graylog2.database.entities.source.EntitySource;
import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

final class AutoValue_SigmaRuleDto extends SigmaRuleDto {

  private final @Nullable String id;

  private final @Nullable String scope;

  /**
   * Held as an Optional that is empty when no entity source was set, so the field itself is not
   * null.
   */
  private final Optional<EntitySource> entitySource;

  /**
   * Non-null parsed form of ruleSource; equals and hashCode of the DTO depend on SigmaRule's own
   * equality.
   */
  private final SigmaRule parsedRule;

  private final String ruleSource;

  private final @Nullable String remediationSteps;

  /**
   * Stored and returned without copying, as are streamCategories, filters and notifications, so
   * the DTO holds the same collection instances the builder received.
   */
  private final Set<String> streams;

  private final Set<String> streamCategories;

  /**
   * Like executeEveryMs, a primitive that cannot be unset here; the builder keeps a boxed Long to
   * tell whether it was ever set.
   */
  private final long searchWithinMs;

  private final long executeEveryMs;

  /**
   * Stored next to cronExpression and cronTimezone, which stay nullable; this class does not check
   * that they are set when this flag is true.
   */
  private final boolean useCronScheduling;

  private final @Nullable String cronExpression;

  private final @Nullable String cronTimezone;

  private final List<UsedSearchFilter> filters;

  private final List<String> notifications;

  private final @Nullable String eventProcedureId;

  private final @Nullable String eventSummaryTemplate;

  private final @Nullable DateTime createdAt;

  private final @Nullable DateTime updatedAt;

  private final @Nullable DateTime lastRun;

  private final boolean enabled;

  private final @Nullable String eventDefinitionId;

  /**
   * Private, with no null checks of its own, because its only caller is Builder.build after that
   * method has checked the required properties.
   */
  private AutoValue_SigmaRuleDto(
      @Nullable String id,
      @Nullable String scope,
      Optional<EntitySource> entitySource,
      SigmaRule parsedRule,
      String ruleSource,
      @Nullable String remediationSteps,
      Set<String> streams,
      Set<String> streamCategories,
      long searchWithinMs,
      long executeEveryMs,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone,
      List<UsedSearchFilter> filters,
      List<String> notifications,
      @Nullable String eventProcedureId,
      @Nullable String eventSummaryTemplate,
      @Nullable DateTime createdAt,
      @Nullable DateTime updatedAt,
      @Nullable DateTime lastRun,
      boolean enabled,
      @Nullable String eventDefinitionId) {
    this.id = id;
    this.scope = scope;
    this.entitySource = entitySource;
    this.parsedRule = parsedRule;
    this.ruleSource = ruleSource;
    this.remediationSteps = remediationSteps;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
    this.filters = filters;
    this.notifications = notifications;
    this.eventProcedureId = eventProcedureId;
    this.eventSummaryTemplate = eventSummaryTemplate;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.lastRun = lastRun;
    this.enabled = enabled;
    this.eventDefinitionId = eventDefinitionId;
  }

  @Override
  public @Nullable String id() {
    return id;
  }

  @Override
  public @Nullable String scope() {
    return scope;
  }

  /**
   * Returns Optional.empty() rather than null when no entity source was set.
   */
  @Override
  public Optional<EntitySource> entitySource() {
    return entitySource;
  }

  @Override
  public SigmaRule parsedRule() {
    return parsedRule;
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
  public List<String> notifications() {
    return notifications;
  }

  @Override
  public @Nullable String eventProcedureId() {
    return eventProcedureId;
  }

  @Override
  public @Nullable String eventSummaryTemplate() {
    return eventSummaryTemplate;
  }

  @Override
  public @Nullable DateTime createdAt() {
    return createdAt;
  }

  @Override
  public @Nullable DateTime updatedAt() {
    return updatedAt;
  }

  @Override
  public @Nullable DateTime lastRun() {
    return lastRun;
  }

  @Override
  public boolean enabled() {
    return enabled;
  }

  @Override
  public @Nullable String eventDefinitionId() {
    return eventDefinitionId;
  }

  /**
   * Prints every property, including the full ruleSource text, and prints null values as "null";
   * the output starts with SigmaRuleDto, not with this class's name.
   */
  @Override
  public String toString() {
    return "SigmaRuleDto{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "entitySource=" + entitySource + ", "
        + "parsedRule=" + parsedRule + ", "
        + "ruleSource=" + ruleSource + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone + ", "
        + "filters=" + filters + ", "
        + "notifications=" + notifications + ", "
        + "eventProcedureId=" + eventProcedureId + ", "
        + "eventSummaryTemplate=" + eventSummaryTemplate + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "lastRun=" + lastRun + ", "
        + "enabled=" + enabled + ", "
        + "eventDefinitionId=" + eventDefinitionId
        + "}";
  }

  /**
   * Accepts any SigmaRuleDto, not only this class, and reads the other side through its accessors;
   * nullable properties are equal when both are null, and primitives are compared with ==.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SigmaRuleDto) {
      SigmaRuleDto that = (SigmaRuleDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.scope == null ? that.scope() == null : this.scope.equals(that.scope()))
          && this.entitySource.equals(that.entitySource())
          && this.parsedRule.equals(that.parsedRule())
          && this.ruleSource.equals(that.ruleSource())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.streams.equals(that.streams())
          && this.streamCategories.equals(that.streamCategories())
          && this.searchWithinMs == that.searchWithinMs()
          && this.executeEveryMs == that.executeEveryMs()
          && this.useCronScheduling == that.useCronScheduling()
          && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
          && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()))
          && this.filters.equals(that.filters())
          && this.notifications.equals(that.notifications())
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()))
          && (this.eventSummaryTemplate == null ? that.eventSummaryTemplate() == null : this.eventSummaryTemplate.equals(that.eventSummaryTemplate()))
          && (this.createdAt == null ? that.createdAt() == null : this.createdAt.equals(that.createdAt()))
          && (this.updatedAt == null ? that.updatedAt() == null : this.updatedAt.equals(that.updatedAt()))
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && this.enabled == that.enabled()
          && (this.eventDefinitionId == null ? that.eventDefinitionId() == null : this.eventDefinitionId.equals(that.eventDefinitionId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and then XORs
    // in that property's hash, using 0 for null; the first step gives 1000003 XOR the id hash.
    // Because of this order, changing the order of the steps changes hash values but not equality.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (scope == null) ? 0 : scope.hashCode();
    h$ *= 1000003;
    h$ ^= entitySource.hashCode();
    h$ *= 1000003;
    h$ ^= parsedRule.hashCode();
    h$ *= 1000003;
    h$ ^= ruleSource.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit value into an int by XOR-ing its high and low 32 bits, as Long.hashCode
    // does; 60000 has zero high bits, so it contributes 60000.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (cronExpression == null) ? 0 : cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : cronTimezone.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : eventProcedureId.hashCode();
    h$ *= 1000003;
    h$ ^= (eventSummaryTemplate == null) ? 0 : eventSummaryTemplate.hashCode();
    h$ *= 1000003;
    h$ ^= (createdAt == null) ? 0 : createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= (updatedAt == null) ? 0 : updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (lastRun == null) ? 0 : lastRun.hashCode();
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventDefinitionId == null) ? 0 : eventDefinitionId.hashCode();
    return h$;
  }

  @Override
  public SigmaRuleDto.Builder toBuilder() {
    return new AutoValue_SigmaRuleDto.Builder(this);
  }

  /**
   * Mutable staging area with no synchronization; reference fields stay null until set, which is
   * how build finds unset required properties.
   */
  static final class Builder extends SigmaRuleDto.Builder {
    private String id;
    private String scope;
    /**
     * The only field with a starting value, so a DTO built without an entity source gets an empty
     * Optional.
     */
    private Optional<EntitySource> entitySource = Optional.empty();
    private SigmaRule parsedRule;
    private String ruleSource;
    private String remediationSteps;
    private Set<String> streams;
    private Set<String> streamCategories;
    /**
     * Boxed types here and in executeEveryMs, useCronScheduling and enabled let null mean never
     * set, which the DTO's primitive fields cannot express.
     */
    private Long searchWithinMs;
    private Long executeEveryMs;
    private Boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    private List<UsedSearchFilter> filters;
    private List<String> notifications;
    private String eventProcedureId;
    private String eventSummaryTemplate;
    private DateTime createdAt;
    private DateTime updatedAt;
    private DateTime lastRun;
    private Boolean enabled;
    private String eventDefinitionId;
    Builder() {
    }
    /**
     * Used by toBuilder; the primitives are boxed on copy, so a builder made from an existing DTO
     * already passes every check in build.
     */
    private Builder(SigmaRuleDto source) {
      this.id = source.id();
      this.scope = source.scope();
      this.entitySource = source.entitySource();
      this.parsedRule = source.parsedRule();
      this.ruleSource = source.ruleSource();
      this.remediationSteps = source.remediationSteps();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.searchWithinMs = source.searchWithinMs();
      this.executeEveryMs = source.executeEveryMs();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      this.filters = source.filters();
      this.notifications = source.notifications();
      this.eventProcedureId = source.eventProcedureId();
      this.eventSummaryTemplate = source.eventSummaryTemplate();
      this.createdAt = source.createdAt();
      this.updatedAt = source.updatedAt();
      this.lastRun = source.lastRun();
      this.enabled = source.enabled();
      this.eventDefinitionId = source.eventDefinitionId();
    }
    @Override
    public SigmaRuleDto.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder scope(@Nullable String scope) {
      this.scope = scope;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder entitySource(EntitySource entitySource) {
      // Wraps the argument with Optional.ofNullable, so passing null resets the entity source to
      // empty instead of failing.
      this.entitySource = Optional.ofNullable(entitySource);
      return this;
    }
    @Override
    public SigmaRuleDto.Builder parsedRule(SigmaRule parsedRule) {
      // Required non-null properties fail at once with a NullPointerException naming the property,
      // before build is reached; streams, streamCategories, filters and notifications do the same.
      if (parsedRule == null) {
        throw new NullPointerException("Null parsedRule");
      }
      this.parsedRule = parsedRule;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder ruleSource(String ruleSource) {
      if (ruleSource == null) {
        throw new NullPointerException("Null ruleSource");
      }
      this.ruleSource = ruleSource;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder remediationSteps(@Nullable String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder streamCategories(Set<String> streamCategories) {
      if (streamCategories == null) {
        throw new NullPointerException("Null streamCategories");
      }
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder searchWithinMs(long searchWithinMs) {
      // Boxed into the Long field; any long, including zero or a negative value, is accepted
      // without a range check.
      this.searchWithinMs = searchWithinMs;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder cronExpression(@Nullable String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder cronTimezone(@Nullable String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder notifications(List<String> notifications) {
      if (notifications == null) {
        throw new NullPointerException("Null notifications");
      }
      this.notifications = notifications;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder eventProcedureId(@Nullable String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder eventSummaryTemplate(@Nullable String eventSummaryTemplate) {
      this.eventSummaryTemplate = eventSummaryTemplate;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder createdAt(@Nullable DateTime createdAt) {
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder updatedAt(@Nullable DateTime updatedAt) {
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder lastRun(@Nullable DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public SigmaRuleDto.Builder eventDefinitionId(@Nullable String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public SigmaRuleDto build() {
      // Gathers the names of all unset required properties into one message: a builder missing
      // ruleSource and enabled throws "Missing required properties: ruleSource enabled".
      String missing = "";
      if (this.entitySource == null) {
        missing += " entitySource";
      }
      if (this.parsedRule == null) {
        missing += " parsedRule";
      }
      if (this.ruleSource == null) {
        missing += " ruleSource";
      }
      if (this.streams == null) {
        missing += " streams";
      }
      if (this.streamCategories == null) {
        missing += " streamCategories";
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
      if (this.notifications == null) {
        missing += " notifications";
      }
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // searchWithinMs, executeEveryMs, useCronScheduling and enabled are unboxed into the
      // constructor's primitive parameters, which would throw a NullPointerException had the
      // checks above not ruled out null.
      return new AutoValue_SigmaRuleDto(
          this.id,
          this.scope,
          this.entitySource,
          this.parsedRule,
          this.ruleSource,
          this.remediationSteps,
          this.streams,
          this.streamCategories,
          this.searchWithinMs,
          this.executeEveryMs,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone,
          this.filters,
          this.notifications,
          this.eventProcedureId,
          this.eventSummaryTemplate,
          this.createdAt,
          this.updatedAt,
          this.lastRun,
          this.enabled,
          this.eventDefinitionId);
    }
  }
}
