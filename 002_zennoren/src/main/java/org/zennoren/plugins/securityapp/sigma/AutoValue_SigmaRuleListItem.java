/*
 * Immutable value type for one Sigma rule entry in a list, with a builder that collects the
 * seventeen properties and refuses to build until every required one is set. Instances are made
 * only through the builder, because the constructor is private. The builder does all the null
 * checks, and the value object only holds and returns the fields. Accessors carry snake-case JSON
 * names, equals and hashCode cover every property, and toBuilder copies an existing item into a
 * new builder so a changed copy can be made.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.joda.time.DateTime;

final class AutoValue_SigmaRuleListItem extends SigmaRuleListItem {

  /**
   * Only id, status and lastRun may be null; the checks in build keep every other reference field
   * non-null.
   */
  private final @Nullable String id;

  private final String title;

  private final String level;

  private final @Nullable String status;

  private final @Nullable DateTime lastRun;

  private final DateTime updatedAt;

  private final boolean enabled;

  private final String ruleSource;

  private final ImmutableSet<String> streams;

  private final ImmutableSet<String> notifications;

  private final long searchWithin;

  private final long executeEvery;

  private final String searchWithinUnit;

  private final String executeEveryUnit;

  private final List<UsedSearchFilter> filters;

  private final String eventDefinitionId;

  private final String query;

  /**
   * Does no validation of its own and relies on Builder.build having rejected unset primitives and
   * null required fields.
   */
  private AutoValue_SigmaRuleListItem(
      @Nullable String id,
      String title,
      String level,
      @Nullable String status,
      @Nullable DateTime lastRun,
      DateTime updatedAt,
      boolean enabled,
      String ruleSource,
      ImmutableSet<String> streams,
      ImmutableSet<String> notifications,
      long searchWithin,
      long executeEvery,
      String searchWithinUnit,
      String executeEveryUnit,
      List<UsedSearchFilter> filters,
      String eventDefinitionId,
      String query) {
    this.id = id;
    this.title = title;
    this.level = level;
    this.status = status;
    this.lastRun = lastRun;
    this.updatedAt = updatedAt;
    this.enabled = enabled;
    this.ruleSource = ruleSource;
    this.streams = streams;
    this.notifications = notifications;
    this.searchWithin = searchWithin;
    this.executeEvery = executeEvery;
    this.searchWithinUnit = searchWithinUnit;
    this.executeEveryUnit = executeEveryUnit;
    this.filters = filters;
    this.eventDefinitionId = eventDefinitionId;
    this.query = query;
  }

  /**
   * Each JSON name is the snake-case form of the accessor name, for example last_run for lastRun;
   * ruleSource is the one exception.
   */
  @JsonProperty("id")
  @Override
  public @Nullable String id() {
    return id;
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
  @Override
  public @Nullable String status() {
    return status;
  }

  @JsonProperty("last_run")
  @Override
  public @Nullable DateTime lastRun() {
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
   * The rule source is exposed under the JSON name source rather than the accessor name.
   */
  @JsonProperty("source")
  @Override
  public String ruleSource() {
    return ruleSource;
  }

  @JsonProperty("streams")
  @Override
  public ImmutableSet<String> streams() {
    return streams;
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

  @Override
  public String toString() {
    // Lists every property by its accessor name, so ruleSource appears here as ruleSource even
    // though the JSON key is source.
    return "SigmaRuleListItem{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "level=" + level + ", "
        + "status=" + status + ", "
        + "lastRun=" + lastRun + ", "
        + "updatedAt=" + updatedAt + ", "
        + "enabled=" + enabled + ", "
        + "ruleSource=" + ruleSource + ", "
        + "streams=" + streams + ", "
        + "notifications=" + notifications + ", "
        + "searchWithin=" + searchWithin + ", "
        + "executeEvery=" + executeEvery + ", "
        + "searchWithinUnit=" + searchWithinUnit + ", "
        + "executeEveryUnit=" + executeEveryUnit + ", "
        + "filters=" + filters + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "query=" + query
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SigmaRuleListItem, not only this class, and compares through the other object's
    // accessors. The three nullable properties get a null-safe comparison, while the rest call
    // equals directly and rely on the builder's non-null guarantee.
    if (o instanceof SigmaRuleListItem) {
      SigmaRuleListItem that = (SigmaRuleListItem) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.level.equals(that.level())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && this.updatedAt.equals(that.updatedAt())
          && this.enabled == that.enabled()
          && this.ruleSource.equals(that.ruleSource())
          && this.streams.equals(that.streams())
          && this.notifications.equals(that.notifications())
          && this.searchWithin == that.searchWithin()
          && this.executeEvery == that.executeEvery()
          && this.searchWithinUnit.equals(that.searchWithinUnit())
          && this.executeEveryUnit.equals(that.executeEveryUnit())
          && this.filters.equals(that.filters())
          && this.eventDefinitionId.equals(that.eventDefinitionId())
          && this.query.equals(that.query());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each property in the same order as equals: the running value is multiplied by
    // 1000003 and the property's hash is XORed in, with null counting as 0. Equal items therefore
    // hash alike, and reordering the properties changes the resulting values.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= level.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (lastRun == null) ? 0 : lastRun.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= ruleSource.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    h$ *= 1000003;
    // XORs the high and low 32 bits of the long, as Long.hashCode does. For example, 300 has zero
    // high bits, so it contributes 300.
    h$ ^= (int) ((searchWithin >>> 32) ^ searchWithin);
    h$ *= 1000003;
    h$ ^= (int) ((executeEvery >>> 32) ^ executeEvery);
    h$ *= 1000003;
    h$ ^= searchWithinUnit.hashCode();
    h$ *= 1000003;
    h$ ^= executeEveryUnit.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    return h$;
  }

  @Override
  public SigmaRuleListItem.Builder toBuilder() {
    // Returns a builder pre-filled from this item, so a caller can change a few properties and
    // build a new item while this one stays unchanged.
    return new AutoValue_SigmaRuleListItem.Builder(this);
  }

  /**
   * Collects properties through chained setters. Setters for required references throw
   * NullPointerException at once, but properties that were never set are reported only by build.
   */
  static final class Builder extends SigmaRuleListItem.Builder {
    private @Nullable String id;
    private String title;
    private String level;
    private @Nullable String status;
    private @Nullable DateTime lastRun;
    private DateTime updatedAt;
    private boolean enabled;
    private String ruleSource;
    private ImmutableSet<String> streams;
    private ImmutableSet<String> notifications;
    private long searchWithin;
    private long executeEvery;
    private String searchWithinUnit;
    private String executeEveryUnit;
    private List<UsedSearchFilter> filters;
    private String eventDefinitionId;
    private String query;
    /**
     * Bit flags for the three primitive properties, which cannot be null and so need explicit
     * tracking: 1 for enabled, 2 for searchWithin and 4 for executeEvery. The value 7 means all
     * three were set.
     */
    private byte set$0;

    /**
     * A fresh builder has every reference null and no flags set, so build fails until each
     * required setter has been called.
     */
    Builder() {
    }

    private Builder(SigmaRuleListItem source) {
      this.id = source.id();
      this.title = source.title();
      this.level = source.level();
      this.status = source.status();
      this.lastRun = source.lastRun();
      this.updatedAt = source.updatedAt();
      this.enabled = source.enabled();
      this.ruleSource = source.ruleSource();
      this.streams = source.streams();
      this.notifications = source.notifications();
      this.searchWithin = source.searchWithin();
      this.executeEvery = source.executeEvery();
      this.searchWithinUnit = source.searchWithinUnit();
      this.executeEveryUnit = source.executeEveryUnit();
      this.filters = source.filters();
      this.eventDefinitionId = source.eventDefinitionId();
      this.query = source.query();
      // All values were copied from a complete item, so all three primitive flags are marked as
      // set at once.
      set$0 = (byte) 7;
    }

    @Override
    public SigmaRuleListItem.Builder id(String id) {
      // No null check here, because id is optional; status and lastRun below are handled the same
      // way.
      this.id = id;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder level(String level) {
      if (level == null) {
        throw new NullPointerException("Null level");
      }
      this.level = level;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder status(String status) {
      this.status = status;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder lastRun(DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder ruleSource(String ruleSource) {
      if (ruleSource == null) {
        throw new NullPointerException("Null ruleSource");
      }
      this.ruleSource = ruleSource;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder streams(Set<String> streams) {
      // Stores an immutable set built from the argument, so later changes to a mutable set passed
      // in do not reach the item. A null argument fails inside ImmutableSet.copyOf instead of with
      // a named message.
      this.streams = ImmutableSet.copyOf(streams);
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder notifications(Set<String> notifications) {
      this.notifications = ImmutableSet.copyOf(notifications);
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder searchWithin(long searchWithin) {
      this.searchWithin = searchWithin;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder executeEvery(long executeEvery) {
      this.executeEvery = executeEvery;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder searchWithinUnit(String searchWithinUnit) {
      if (searchWithinUnit == null) {
        throw new NullPointerException("Null searchWithinUnit");
      }
      this.searchWithinUnit = searchWithinUnit;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder executeEveryUnit(String executeEveryUnit) {
      if (executeEveryUnit == null) {
        throw new NullPointerException("Null executeEveryUnit");
      }
      this.executeEveryUnit = executeEveryUnit;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      // The list is stored as passed, without copying, so the built item shares it with the
      // caller.
      this.filters = filters;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder eventDefinitionId(String eventDefinitionId) {
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }

    @Override
    public SigmaRuleListItem.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }

    @Override
    public SigmaRuleListItem build() {
      // Rejects the build when any primitive flag is missing or any required reference is still
      // null. For example, if every setter except executeEvery was called, set$0 is 1|2 = 3 rather
      // than 7, and the message reads Missing required properties: executeEvery.
      if (set$0 != 7
          || this.title == null
          || this.level == null
          || this.updatedAt == null
          || this.ruleSource == null
          || this.streams == null
          || this.notifications == null
          || this.searchWithinUnit == null
          || this.executeEveryUnit == null
          || this.filters == null
          || this.eventDefinitionId == null
          || this.query == null) {
        // Gathers every missing property into one message, each name preceded by a space, rather
        // than stopping at the first one found.
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.level == null) {
          missing.append(" level");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if (this.ruleSource == null) {
          missing.append(" ruleSource");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.notifications == null) {
          missing.append(" notifications");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" searchWithin");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" executeEvery");
        }
        if (this.searchWithinUnit == null) {
          missing.append(" searchWithinUnit");
        }
        if (this.executeEveryUnit == null) {
          missing.append(" executeEveryUnit");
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
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Later setter calls on this builder replace its fields and leave the built item as it was,
      // apart from the filters list, which both share.
      return new AutoValue_SigmaRuleListItem(
          this.id,
          this.title,
          this.level,
          this.status,
          this.lastRun,
          this.updatedAt,
          this.enabled,
          this.ruleSource,
          this.streams,
          this.notifications,
          this.searchWithin,
          this.executeEvery,
          this.searchWithinUnit,
          this.executeEveryUnit,
          this.filters,
          this.eventDefinitionId,
          this.query);
    }
  }

}
