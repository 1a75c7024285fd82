/*
 * Holds an immutable paged search request and a builder that requires all eight of its values. The
 * request carries page, page size, time range, sort field and direction, filter, timezone and
 * query text. Object values are null-checked in their setters. The two int values are tracked with
 * a bit mask, because an int cannot be null to mark "unset". toBuilder() returns a builder that
 * already holds every value with both bits set, so build() succeeds at once or after selected
 * changes.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTimeZone;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("ALL")
final class AutoValue_SecurityEventsSearchRequest extends SecurityEventsSearchRequest {

  /**
   * Stored as given. This class makes no range check, so a zero or negative page or perPage passes
   * through unchanged.
   */
  private final int page;

  private final int perPage;

  private final TimeRange timerange;

  private final String sortBy;

  private final SortOrder sortDirection;

  /**
   * Compared and hashed through the filter's own equals and hashCode, so two requests match only
   * if their full filter criteria match.
   */
  private final SecurityEventsFilter filter;

  private final DateTimeZone timezone;

  private final String query;

  private AutoValue_SecurityEventsSearchRequest(
      int page,
      int perPage,
      TimeRange timerange,
      String sortBy,
      SortOrder sortDirection,
      SecurityEventsFilter filter,
      DateTimeZone timezone,
      String query) {
    this.page = page;
    this.perPage = perPage;
    this.timerange = timerange;
    this.sortBy = sortBy;
    this.sortDirection = sortDirection;
    this.filter = filter;
    this.timezone = timezone;
    this.query = query;
  }

  @JsonProperty(value = "page")
  @Override
  public int page() {
    return page;
  }

  @JsonProperty(value = "per_page")
  @Override
  public int perPage() {
    return perPage;
  }

  @JsonProperty(value = "timerange")
  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @JsonProperty(value = "sort_by")
  @Override
  public String sortBy() {
    return sortBy;
  }

  @JsonProperty(value = "sort_direction")
  @Override
  public SortOrder sortDirection() {
    return sortDirection;
  }

  @JsonProperty(value = "filter")
  @Override
  public SecurityEventsFilter filter() {
    return filter;
  }

  @JsonProperty(value = "timezone")
  @Override
  public DateTimeZone timezone() {
    return timezone;
  }

  @JsonProperty(value = "query")
  @Override
  public String query() {
    return query;
  }

  @Override
  public String toString() {
    return "SecurityEventsSearchRequest{"
        + "page=" + page + ", "
        + "perPage=" + perPage + ", "
        + "timerange=" + timerange + ", "
        + "sortBy=" + sortBy + ", "
        + "sortDirection=" + sortDirection + ", "
        + "filter=" + filter + ", "
        + "timezone=" + timezone + ", "
        + "query=" + query
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through its accessors, so any SecurityEventsSearchRequest with
    // equal values matches.
    if (o instanceof SecurityEventsSearchRequest) {
      SecurityEventsSearchRequest that = (SecurityEventsSearchRequest) o;
      // The two ints are compared with ==. The other values use equals directly, since build()
      // never admits null.
      return this.page == that.page()
          && this.perPage == that.perPage()
          && this.timerange.equals(that.timerange())
          && this.sortBy.equals(that.sortBy())
          && this.sortDirection.equals(that.sortDirection())
          && this.filter.equals(that.filter())
          && this.timezone.equals(that.timezone())
          && this.query.equals(that.query());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // ints are XORed in directly, with no hash call. For example, page 2 after the first multiply
    // gives 1000003 ^ 2 = 1000001.
    h$ ^= page;
    h$ *= 1000003;
    h$ ^= perPage;
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= sortBy.hashCode();
    h$ *= 1000003;
    h$ ^= sortDirection.hashCode();
    h$ *= 1000003;
    h$ ^= filter.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    return h$;
  }

  @Override
  public SecurityEventsSearchRequest.Builder toBuilder() {
    // Because the copy constructor sets both int bits, build() on the result needs no further
    // calls.
    return new AutoValue_SecurityEventsSearchRequest.Builder(this);
  }

  static final class Builder extends SecurityEventsSearchRequest.Builder {
    private int page;
    private int perPage;
    private @Nullable TimeRange timerange;
    private @Nullable String sortBy;
    private @Nullable SortOrder sortDirection;
    private @Nullable SecurityEventsFilter filter;
    private @Nullable DateTimeZone timezone;
    private @Nullable String query;
    /**
     * Bit 0b1 records that page was set and bit 0b10 that perPage was set. These bits are needed
     * because 0 is a legal int and cannot mean "unset".
     */
    private byte setFlags$0;
    Builder() {
    }
    Builder(SecurityEventsSearchRequest source) {
      this.page = source.page();
      this.perPage = source.perPage();
      this.timerange = source.timerange();
      this.sortBy = source.sortBy();
      this.sortDirection = source.sortDirection();
      this.filter = source.filter();
      this.timezone = source.timezone();
      this.query = source.query();
      // Both ints come from the source, so both bits are set and build() will not report either
      // one as missing.
      setFlags$0 = 0b11;
    }
    @Override
    public SecurityEventsSearchRequest.Builder page(int page) {
      this.page = page;
      // Marks page as supplied even when the value is 0.
      setFlags$0 |= 0b1;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder perPage(int perPage) {
      this.perPage = perPage;
      setFlags$0 |= 0b10;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder timerange(TimeRange timerange) {
      // Rejects null at the setter, so build() never sees a null that was actually passed in. A
      // null there only means the setter was never called.
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder sortBy(String sortBy) {
      if (sortBy == null) {
        throw new NullPointerException("Null sortBy");
      }
      this.sortBy = sortBy;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder sortDirection(SortOrder sortDirection) {
      if (sortDirection == null) {
        throw new NullPointerException("Null sortDirection");
      }
      this.sortDirection = sortDirection;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder filter(SecurityEventsFilter filter) {
      if (filter == null) {
        throw new NullPointerException("Null filter");
      }
      this.filter = filter;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder timezone(DateTimeZone timezone) {
      if (timezone == null) {
        throw new NullPointerException("Null timezone");
      }
      this.timezone = timezone;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public SecurityEventsSearchRequest build() {
      // 0b11 means both ints were set. For example, calling only page() leaves 0b01, so the check
      // fails and the message includes " perPage".
      if (setFlags$0 != 0b11
          || this.timerange == null
          || this.sortBy == null
          || this.sortDirection == null
          || this.filter == null
          || this.timezone == null
          || this.query == null) {
        StringBuilder missing = new StringBuilder();
        // Tests each bit on its own, so a missing page and a missing perPage are both reported in
        // one message.
        if ((setFlags$0 & 0b1) == 0) {
          missing.append(" page");
        }
        if ((setFlags$0 & 0b10) == 0) {
          missing.append(" perPage");
        }
        if (this.timerange == null) {
          missing.append(" timerange");
        }
        if (this.sortBy == null) {
          missing.append(" sortBy");
        }
        if (this.sortDirection == null) {
          missing.append(" sortDirection");
        }
        if (this.filter == null) {
          missing.append(" filter");
        }
        if (this.timezone == null) {
          missing.append(" timezone");
        }
        if (this.query == null) {
          missing.append(" query");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when all eight values are present, which is why the constructor and the
      // accessors need no null checks.
      return new AutoValue_SecurityEventsSearchRequest(
          this.page,
          this.perPage,
          this.timerange,
          this.sortBy,
          this.sortDirection,
          this.filter,
          this.timezone,
          this.query);
    }
  }

}
