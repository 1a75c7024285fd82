/*
 * Describes the report a client asks for over JSON. The title, widget references and parameter
 * bindings are required, the time zone is an Optional, and the subtitle, logo, description, widget
 * positions, scheduling and layout are optional. Jackson builds it through create, whose parameter
 * names mirror the accessor annotations. The concrete subclass supplies storage, equality and
 * hashing.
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

@AutoValue
@JsonAutoDetect
public abstract class ReportRequest {

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    /**
     * The logo is exchanged under the JSON name "logo", while the accessor is logoDataUrl.
     */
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

    @JsonProperty("scheduling")
    @Nullable
    public abstract ReportScheduling scheduling();

    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("layout")
    @Nullable
    public abstract ReportLayout layout();

    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    /**
     * Arguments are forwarded unchanged and nothing is defaulted here. A null title, widgets,
     * timezone or parameter_values throws NullPointerException from the subclass constructor.
     */
    @JsonCreator
    public static ReportRequest create(@JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("logo") String logoDataUrl,
            @JsonProperty("description") String description,
            @JsonProperty("widgets") List<ReportWidgetReference> widgets,
            @JsonProperty("positions") List<ReportWidgetPosition> positions,
            @JsonProperty("scheduling") ReportScheduling scheduling,
            @JsonProperty("timezone") Optional<DateTimeZone> timezone,
            @JsonProperty("layout") ReportLayout layout,
            @JsonProperty("parameter_values") Map<String, Parameter.Binding> parameterValues) {
        return new AutoValue_ReportRequest(title, subtitle, logoDataUrl, description, widgets, positions, scheduling, timezone, layout, parameterValues);
    }
}
