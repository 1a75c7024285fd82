/*
 * Immutable LogsList.Result holding one page of log messages: an optional name, an id, the
 * messages, the effective time range, the total hit count and an optional after cursor. Values are
 * assembled with the nested Builder. Its build step rejects a result when any required field is
 * unset, and it is the only caller of the private constructor. Equality and hashing cover all six
 * fields, and equals accepts any LogsList.Result.
 */
package org.zennoren.plugins.enterprise.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

final class AutoValue_LogsList_Result extends LogsList.Result {

  private final String name;

  private final String id;

  private final List<ResultMessageSummary> messages;

  private final AbsoluteRange effectiveTimerange;

  private final long totalResults;

  private final List<Object> after;

  /**
   * This constructor performs no null checks of its own and relies on the builder's setters and on
   * build. The list references are stored exactly as passed.
   */
  private AutoValue_LogsList_Result(
      @Nullable String name,
      String id,
      List<ResultMessageSummary> messages,
      AbsoluteRange effectiveTimerange,
      long totalResults,
      @Nullable List<Object> after) {
    this.name = name;
    this.id = id;
    this.messages = messages;
    this.effectiveTimerange = effectiveTimerange;
    this.totalResults = totalResults;
    this.after = after;
  }

  @Nullable
  @Override
  public String name() {
    return name;
  }

  @JsonProperty
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public List<ResultMessageSummary> messages() {
    return messages;
  }

  @JsonProperty
  @Override
  public AbsoluteRange effectiveTimerange() {
    return effectiveTimerange;
  }

  @JsonProperty
  @Override
  public long totalResults() {
    return totalResults;
  }

  @JsonProperty
  @Nullable
  @Override
  public List<Object> after() {
    return after;
  }

  @Override
  public String toString() {
    // For example: Result{name=null, id=a, messages=[], effectiveTimerange=..., totalResults=5,
    // after=null}.
    return "Result{"
        + "name=" + name + ", "
        + "id=" + id + ", "
        + "messages=" + messages + ", "
        + "effectiveTimerange=" + effectiveTimerange + ", "
        + "totalResults=" + totalResults + ", "
        + "after=" + after
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Because the check is against LogsList.Result and not this class, any implementation with
    // equal accessor values counts as equal. Only name and after are compared null-safely, since
    // the other fields are never null here.
    if (o instanceof LogsList.Result) {
      LogsList.Result that = (LogsList.Result) o;
      return (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && this.id.equals(that.id())
          && this.messages.equals(that.messages())
          && this.effectiveTimerange.equals(that.effectiveTimerange())
          && this.totalResults == that.totalResults()
          && (this.after == null ? that.after() == null : this.after.equals(that.after()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each field is mixed in by multiplying by 1000003 and then xoring that
    // field's hash. Overflow simply wraps. A null name or after contributes 0, which keeps the
    // hash consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= messages.hashCode();
    h$ *= 1000003;
    h$ ^= effectiveTimerange.hashCode();
    h$ *= 1000003;
    // The long is folded into an int by xoring its high and low 32 bits. For example, 5 gives 0 ^
    // 5 = 5.
    h$ ^= (int) ((totalResults >>> 32) ^ totalResults);
    h$ *= 1000003;
    h$ ^= (after == null) ? 0 : after.hashCode();
    return h$;
  }

  static final class Builder extends LogsList.Result.Builder {
    private String name;
    private String id;
    private List<ResultMessageSummary> messages;
    private AbsoluteRange effectiveTimerange;
    /**
     * This field is boxed so that build can tell an unset total from a real 0.
     */
    private Long totalResults;
    private List<Object> after;
    Builder() {
    }
    @Override
    public LogsList.Result.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public LogsList.Result.Builder id(String id) {
      // The required setters fail immediately on null. name and after accept null.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public LogsList.Result.Builder messages(List<ResultMessageSummary> messages) {
      if (messages == null) {
        throw new NullPointerException("Null messages");
      }
      this.messages = messages;
      return this;
    }
    @Override
    public LogsList.Result.Builder effectiveTimerange(AbsoluteRange effectiveTimerange) {
      if (effectiveTimerange == null) {
        throw new NullPointerException("Null effectiveTimerange");
      }
      this.effectiveTimerange = effectiveTimerange;
      return this;
    }
    @Override
    public LogsList.Result.Builder totalResults(long totalResults) {
      this.totalResults = totalResults;
      return this;
    }
    @Override
    public LogsList.Result.Builder after(@Nullable List<Object> after) {
      this.after = after;
      return this;
    }
    @Override
    public LogsList.Result build() {
      // All unset required fields are collected before throwing. For example, when only id is set,
      // the message is "Missing required properties: messages effectiveTimerange totalResults".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.messages == null) {
        missing += " messages";
      }
      if (this.effectiveTimerange == null) {
        missing += " effectiveTimerange";
      }
      if (this.totalResults == null) {
        missing += " totalResults";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LogsList_Result(
          this.name,
          this.id,
          this.messages,
          this.effectiveTimerange,
          this.totalResults,
          this.after);
    }
  }
}
