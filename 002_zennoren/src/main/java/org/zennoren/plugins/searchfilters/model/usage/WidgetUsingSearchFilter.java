/*
 * Abstract value type for one dashboard widget that uses a search filter, adding query id, widget
 * id and widget title to the common usage fields. AutoValue_WidgetUsingSearchFilter supplies the
 * storage, the null checks, equals and hashCode. Outside this package, instances come from the two
 * create factories. The widget field keys use snake case and sit beside the keys inherited from
 * SearchFilterUsage.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class WidgetUsingSearchFilter implements SearchFilterUsage {
    public static final String WIDGET_ID_FIELD = "widget_id";
    public static final String WIDGET_TITLE_FIELD = "widget_title";
    public static final String QUERY_ID_FIELD = "query_id";

    @JsonProperty(ID_DOCUMENT_FIELD)
    public abstract String id();

    @JsonProperty(TYPE_FIELD)
    public abstract SearchFilterUsageType type();

    @JsonProperty(TITLE_FIELD)
    public abstract String title();

    @JsonProperty(OWNER_FIELD)
    @Nullable
    public abstract String owner();

    /**
     * queryId and widgetId are required, unlike widgetTitle, and a null for either fails at
     * construction.
     */
    @JsonProperty(QUERY_ID_FIELD)
    public abstract String queryId();

    @JsonProperty(WIDGET_ID_FIELD)
    public abstract String widgetId();


    @JsonProperty(WIDGET_TITLE_FIELD)
    @Nullable
    public abstract String widgetTitle();


    @JsonProperty(CAPABILITY_FIELD)
    @Nullable
    public abstract String capability();

    /**
     * Jackson's entry point. It passes an empty string for capability, so capability is never null
     * on this path. A null id, type, title, queryId or widgetId makes the constructor throw
     * NullPointerException.
     */
    @JsonCreator
    public static WidgetUsingSearchFilter create(@JsonProperty(ID_DOCUMENT_FIELD) String id,
                                                 @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
                                                 @JsonProperty(TITLE_FIELD) String title,
                                                 @JsonProperty(OWNER_FIELD) String owner,
                                                 @JsonProperty(QUERY_ID_FIELD) String queryId,
                                                 @JsonProperty(WIDGET_ID_FIELD) String widgetId,
                                                 @JsonProperty(WIDGET_TITLE_FIELD) String widgetTitle) {
        return new AutoValue_WidgetUsingSearchFilter(id, type, title, owner, queryId, widgetId, widgetTitle, "");
    }

    /**
     * Same as above but takes an explicit capability, which may be null; not marked JsonCreator,
     * so only code calls it.
     */
    public static WidgetUsingSearchFilter create(@JsonProperty(ID_DOCUMENT_FIELD) String id,
                                                 @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
                                                 @JsonProperty(TITLE_FIELD) String title,
                                                 @JsonProperty(OWNER_FIELD) String owner,
                                                 @JsonProperty(QUERY_ID_FIELD) String queryId,
                                                 @JsonProperty(WIDGET_ID_FIELD) String widgetId,
                                                 @JsonProperty(WIDGET_TITLE_FIELD) String widgetTitle,
                                                 @JsonProperty(CAPABILITY_FIELD) String capability) {
        return new AutoValue_WidgetUsingSearchFilter(id, type, title, owner, queryId, widgetId, widgetTitle, capability);
    }
}
