/*
 * Describes a report as submitted to the REST API: a title and optional texts, a logo, the widgets
 * and their positions, and an optional delivery. It also holds a timezone, a layout, parameter
 * values and two flags that hide widget descriptions and queries. Jackson builds it through
 * create, which passes values straight to the AutoValue constructor except delivery, which is
 * wrapped in an Optional. Properties without @Nullable, such as title, widgets, timezone and
 * parameter_values, make that constructor throw NullPointerException when null.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

@JsonAutoDetect
@AutoValue
public abstract class ReportRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("logo")
    @Nullable
    public abstract String logoDataUrl();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("widgets")
    public abstract List<ReportWidgetReference> widgets();

    @JsonProperty("positions")
    @Nullable
    public abstract List<ReportWidgetPosition> positions();

    /**
     * A null or missing delivery in JSON becomes Optional.empty through create.
     */
    @JsonProperty("delivery")
    public abstract Optional<ReportDelivery> delivery();

    /**
     * Unlike delivery, this Optional is taken as received, so it must not arrive as null.
     */
    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("layout")
    @Nullable
    public abstract ReportLayout layout();

    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding>  parameterValues();

    /**
     * The primitive creator parameter cannot carry null, so each hide flag is always plain true or
     * false.
     */
    @JsonProperty(value = "hide_widget_description", defaultValue = "false")
    public abstract boolean hideWidgetDescription();

    @JsonProperty(value = "hide_widget_query", defaultValue = "false")
    public abstract boolean hideWidgetQuery();

    @JsonCreator
    public static ReportRequest create(@JsonProperty("title") String title,
                                       @JsonProperty("subtitle") String subtitle,
                                       @JsonProperty("logo") String logoDataUrl,
                                       @JsonProperty("description") String description,
                                       @JsonProperty("widgets") List<ReportWidgetReference> widgets,
                                       @JsonProperty("positions") List<ReportWidgetPosition> positions,
                                       @JsonProperty("delivery") ReportDelivery delivery,
                                       @JsonProperty("timezone") Optional<DateTimeZone> timezone,
                                       @JsonProperty("layout") ReportLayout layout,
                                       @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues,
                                       @JsonProperty(value = "hide_widget_description", defaultValue = "false") boolean hideWidgetDescription,
                                       @JsonProperty(value = "hide_widget_query", defaultValue = "false") boolean hideWidgetQuery) {
        // Arguments must follow the order in which the properties are declared, because the
        // generated constructor is positional.
        return new AutoValue_ReportRequest(title,
                subtitle,
                logoDataUrl,
                description,
                widgets,
                positions,
                Optional.ofNullable(delivery),
                timezone,
                layout,
                parameterValues,
                hideWidgetDescription,
                hideWidgetQuery);
    }
}
