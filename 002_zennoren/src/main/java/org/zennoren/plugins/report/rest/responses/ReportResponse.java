/*
 * Immutable REST body for a whole report definition: metadata, resolved dashboard widgets and
 * their positions, delivery settings, timezone, parameter definitions and bound values, layout and
 * two display flags. Jackson builds it from JSON through the first create. Server code uses the
 * second create, which copies a ReportConfiguration but takes widgets and parameters from the
 * caller.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

@JsonAutoDetect
@AutoValue
public abstract class ReportResponse {

    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("description")
    @Nullable
    public abstract String description();


    /**
     * Holds ReportDashboardWidget entries supplied by the caller, not the configuration's own
     * widget list.
     */
    @JsonProperty("widgets")
    @Nullable
    public abstract List<ReportDashboardWidget> widgets();

    @JsonProperty("positions")
    @Nullable
    public abstract List<ReportWidgetPosition> positions();

    @JsonProperty("delivery")
    @Nullable
    public abstract ReportDelivery delivery();

    /**
     * Must be an Optional and never null; an absent timezone is Optional.empty().
     */
    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("parameters")
    public abstract Map<String, Parameter> parameters();

    @Nullable
    @JsonProperty("layout")
    public abstract ReportLayout layout();

    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    /**
     * Primitive flags cannot be null, and a JSON body without them yields false under Jackson's
     * default for primitives.
     */
    @JsonProperty("hide_widget_description")
    public abstract boolean hideWidgetDescription();

    @JsonProperty("hide_widget_query")
    public abstract boolean hideWidgetQuery();

    /**
     * Arguments go to the constructor in the order the accessors are declared, so adding or moving
     * an accessor means updating this list and the call below together.
     */
    @JsonCreator
    public static ReportResponse create(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("description") String description,
            @JsonProperty("widgets") List<ReportDashboardWidget> widgets,
            @JsonProperty("positions") List<ReportWidgetPosition> positions,
            @JsonProperty("delivery") ReportDelivery delivery,
            @JsonProperty("timezone") Optional<DateTimeZone> timezone,
            @JsonProperty("parameters") Map<String, Parameter> parameters,
            @JsonProperty("layout") @Nullable ReportLayout layout,
            @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues,
            @JsonProperty("hide_widget_description") boolean hideWidgetDescription,
            @JsonProperty("hide_widget_query") boolean hideWidgetQuery
    ) {
        return new AutoValue_ReportResponse(id, title, subtitle, description, widgets,
                positions, delivery, timezone, parameters, layout, parameterValues,
                hideWidgetDescription, hideWidgetQuery);
    }

    /**
     * Every value except widgets and parameters is read from the configuration, and the
     * configuration's own widgets are left out. widgets may be null because that property is
     * nullable, but a null parameters map fails the constructor's null check.
     */
    public static ReportResponse create (ReportConfiguration reportConfiguration, List<ReportDashboardWidget> widgets, Map<String, Parameter> parameters){
        return create(reportConfiguration.id(),
                reportConfiguration.title(), reportConfiguration.subtitle(), reportConfiguration.description(), widgets,
                reportConfiguration.positions(), reportConfiguration.delivery(), reportConfiguration.timezone(), parameters,
                reportConfiguration.layout(), reportConfiguration.parameterValues(), reportConfiguration.hideWidgetDescription(),
                reportConfiguration.hideWidgetQuery());
    }
}
