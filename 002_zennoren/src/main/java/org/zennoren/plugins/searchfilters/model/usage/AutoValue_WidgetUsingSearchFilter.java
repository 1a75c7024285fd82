/*
 * Holds one immutable widget-level usage of a search filter and gives it value semantics over all
 * eight fields. The constructor throws NullPointerException for a null id, type, title, queryId or
 * widgetId, and accepts null for owner, widgetTitle and capability. Every later method relies on
 * that split: equals and hashCode call methods directly on the required fields and guard only the
 * optional ones. Each accessor carries the JSON key from WidgetUsingSearchFilter or
 * SearchFilterUsage, so Jackson writes those property names.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_WidgetUsingSearchFilter extends WidgetUsingSearchFilter {
  private final String id;

  private final SearchFilterUsageType type;

  private final String title;

  @Nullable
  private final String owner;

  private final String queryId;

  private final String widgetId;

  @Nullable
  private final String widgetTitle;

  @Nullable
  private final String capability;

  /**
   * Package-private, so code outside this package builds instances through
   * WidgetUsingSearchFilter.create. The checks run in field order, so if both id and title are
   * null the message names id.
   */
  AutoValue_WidgetUsingSearchFilter(
      String id,
      SearchFilterUsageType type,
      String title,
      @Nullable String owner,
      String queryId,
      String widgetId,
      @Nullable String widgetTitle,
      @Nullable String capability) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    // The optional fields are stored without checks, and toString prints a null one as the text
    // null, e.g. owner=null.
    this.owner = owner;
    if (queryId == null) {
      throw new NullPointerException("Null queryId");
    }
    this.queryId = queryId;
    if (widgetId == null) {
      throw new NullPointerException("Null widgetId");
    }
    this.widgetId = widgetId;
    this.widgetTitle = widgetTitle;
    this.capability = capability;
  }

  @JsonProperty(ID_DOCUMENT_FIELD)
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(TYPE_FIELD)
  @Override
  public SearchFilterUsageType type() {
    return type;
  }

  @JsonProperty(TITLE_FIELD)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(OWNER_FIELD)
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  @JsonProperty(QUERY_ID_FIELD)
  @Override
  public String queryId() {
    return queryId;
  }

  @JsonProperty(WIDGET_ID_FIELD)
  @Override
  public String widgetId() {
    return widgetId;
  }

  @JsonProperty(WIDGET_TITLE_FIELD)
  @Nullable
  @Override
  public String widgetTitle() {
    return widgetTitle;
  }

  @JsonProperty(CAPABILITY_FIELD)
  @Nullable
  @Override
  public String capability() {
    return capability;
  }

  @Override
  public String toString() {
    return "WidgetUsingSearchFilter{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "owner=" + owner + ", "
        + "queryId=" + queryId + ", "
        + "widgetId=" + widgetId + ", "
        + "widgetTitle=" + widgetTitle + ", "
        + "capability=" + capability
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any WidgetUsingSearchFilter, not only this class, and reads the other side through
    // its accessors. The ternaries make two null optionals equal, while a null and a non-null
    // value differ.
    if (o instanceof WidgetUsingSearchFilter) {
      WidgetUsingSearchFilter that = (WidgetUsingSearchFilter) o;
      return this.id.equals(that.id())
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && this.queryId.equals(that.queryId())
          && this.widgetId.equals(that.widgetId())
          && (this.widgetTitle == null ? that.widgetTitle() == null : this.widgetTitle.equals(that.widgetTitle()))
          && (this.capability == null ? that.capability() == null : this.capability.equals(that.capability()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-xor over the fields in declaration order, wrapping on int overflow. After the
    // first field h$ is 1000003 ^ id.hashCode(). A null optional contributes 0, the same way
    // equals treats two nulls as equal, so equal objects hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (owner == null) ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= queryId.hashCode();
    h$ *= 1000003;
    h$ ^= widgetId.hashCode();
    h$ *= 1000003;
    h$ ^= (widgetTitle == null) ? 0 : widgetTitle.hashCode();
    h$ *= 1000003;
    h$ ^= (capability == null) ? 0 : capability.hashCode();
    return h$;
  }
}
