/*
 * Immutable REST body for a report definition as stored. Like the full response, it carries
 * metadata, positions, delivery, timezone, parameters, layout and flags, but it keeps the
 * configuration's own ReportWidget list and adds the scope and a logo. Jackson builds it through
 * the first create; the second create copies a ReportConfiguration and takes only the parameter
 * map from the caller.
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
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

@JsonAutoDetect
@AutoValue
public abstract class ReportResponseShort {

    @JsonProperty("id")
    public abstract String id();

    /**
     * Serialized under "_scope" with a leading underscore, unlike the other keys; it is required
     * and cannot be null.
     */
    @JsonProperty("_scope")
    public abstract String scope();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    /**
     * Logo value copied from the configuration; null is allowed.
     */
    @JsonProperty("logo")
    @Nullable
    public abstract String logo();


    /**
     * Raw ReportWidget entries as stored in the configuration, unlike the resolved dashboard
     * widgets in the full response.
     */
    @JsonProperty("widgets")
    @Nullable
    public abstract List<ReportWidget> widgets();

    @JsonProperty("positions")
    @Nullable
    public abstract List<ReportWidgetPosition> positions();

    @JsonProperty("delivery")
    @Nullable
    public abstract ReportDelivery delivery();

    /**
     * Never null; an absent timezone must be Optional.empty().
     */
    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("parameters")
    public abstract Map<String, Parameter> parameters();

    @Nullable
    @JsonProperty("layout")
    public abstract ReportLayout layout();

    /**
     * Required map of bound parameter values; unlike layout it is not nullable, so null is
     * rejected at construction.
     */
    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    @JsonProperty("hide_widget_description")
    public abstract boolean hideWidgetDescription();

    @JsonProperty("hide_widget_query")
    public abstract boolean hideWidgetQuery();

    /**
     * The fifteen arguments must stay in accessor declaration order because the constructor
     * follows that order. Several neighbours are Strings (id, scope, title, subtitle, description,
     * logo), so swapping two of them still compiles but silently exchanges their values.
     */
    @JsonCreator
    public static ReportResponseShort create(
            @JsonProperty("id") String id,
            @JsonProperty("_scope") String scope,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("description") String description,
            @JsonProperty("logo") String logo,
            @JsonProperty("widgets") List<ReportWidget> widgets,
            @JsonProperty("positions") List<ReportWidgetPosition> positions,
            @JsonProperty("delivery") ReportDelivery delivery,
            @JsonProperty("timezone") Optional<DateTimeZone> timezone,
            @JsonProperty("parameters") Map<String, Parameter> parameters,
            @JsonProperty("layout") @Nullable ReportLayout layout,
            @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues,
            @JsonProperty("hide_widget_description") boolean hideWidgetDescription,
            @JsonProperty("hide_widget_query") boolean hideWidgetQuery
    ) {
        return new AutoValue_ReportResponseShort(id, scope, title, subtitle, description, logo, widgets,
                positions, delivery, timezone,
                parameters, layout, parameterValues,
                hideWidgetDescription, hideWidgetQuery);
    }

    /**
     * Copies fourteen values straight from the configuration; only parameters comes from the
     * caller, and passing null for it fails the constructor's null check.
     */
    public static ReportResponseShort create(ReportConfiguration reportConfiguration, Map<String, Parameter> parameters){
        return create(reportConfiguration.id(), reportConfiguration.scope(),
                reportConfiguration.title(), reportConfiguration.subtitle(), reportConfiguration.description(), reportConfiguration.logo(),
                reportConfiguration.widgets(), reportConfiguration.positions(), reportConfiguration.delivery(), reportConfiguration.timezone(), parameters,
                reportConfiguration.layout(), reportConfiguration.parameterValues(), reportConfiguration.hideWidgetDescription(),
                reportConfiguration.hideWidgetQuery());
    }
}
