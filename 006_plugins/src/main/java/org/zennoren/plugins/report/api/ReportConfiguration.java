/*
 * Defines the immutable report configuration that is stored in MongoDB. It is built through an
 * AutoValue builder and read back from JSON through the create factory. builder() presets the
 * scope, both hide flags and an empty parameter map, so a caller must still supply the remaining
 * required properties before build(). create maps each JSON property onto that builder, turning a
 * missing scope into DEFAULT_SCOPE and missing parameter values into an empty map. Changes go
 * through toBuilder(), which copies every property into a new builder and leaves the original
 * instance unchanged.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.entities.source.EntitySource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@AutoValue
public abstract class ReportConfiguration implements MongoEntity {

    public static final String FIELD_ID = "id";
    /** Documents stored before scopes existed load with this scope. */
    public static final String DEFAULT_SCOPE = "DEFAULT";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SUBTITLE = "subtitle";
    public static final String FIELD_LOGO = "logo";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_WIDGETS = "widgets";
    public static final String FIELD_POSITIONS = "positions";
    /**
     * The stored key starts with an underscore, so the JSON name differs from the accessor name
     * scope().
     */
    public static final String FIELD_SCOPE = "_scope";
    public static final String FIELD_DELIVERY = "delivery";
    public static final String FIELD_HIDE_WIDGET_DESCRIPTION = "hide_widget_description";
    public static final String FIELD_HIDE_WIDGET_QUERY = "hide_widget_query";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_TIMEZONE = "timezone";
    public static final String FIELD_LAYOUT = "layout";

    /**
     * Stored as the document's _id; the MongoJack ObjectId annotation keeps a BSON ObjectId in the
     * database while the Java side sees its hex string form.
     */
    @JsonProperty(FIELD_ID)
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty(FIELD_SCOPE)
    public abstract String scope();

    /**
     * Has no JSON property and is not a parameter of create, so an instance read through create
     * carries Optional.empty() here, which is the AutoValue builder default for an unset Optional.
     */
    public abstract Optional<EntitySource> entitySource();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_SUBTITLE)
    @Nullable
    public abstract String subtitle();

    @JsonProperty(FIELD_LOGO)
    @Nullable
    public abstract String logo();

    @JsonProperty(FIELD_DESCRIPTION)
    @Nullable
    public abstract String description();

    /**
     * Not nullable and not preset in builder(), so build() fails with an IllegalStateException if
     * widgets are never set; the same holds for title, positions and delivery.
     */
    @JsonProperty(FIELD_WIDGETS)
    public abstract List<ReportWidget> widgets();

    /**
     * ReportService.cleanupReportWidgets removes entries from this list in place, so it relies on
     * the list held here being mutable.
     */
    @JsonProperty(FIELD_POSITIONS)
    public abstract List<ReportWidgetPosition> positions();

    @JsonProperty(FIELD_DELIVERY)
    public abstract ReportDelivery delivery();

    @JsonProperty(FIELD_TIMEZONE)
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty(FIELD_LAYOUT)
    @Nullable
    public abstract ReportLayout layout();

    /**
     * Not null on instances made through builder() or create, because both fall back to an empty
     * map when no values are given.
     */
    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    /**
     * A primitive, so a JSON document without this key passes false to create, which matches the
     * builder preset; hideWidgetQuery behaves the same way.
     */
    @JsonProperty(FIELD_HIDE_WIDGET_DESCRIPTION)
    public abstract boolean hideWidgetDescription();

    @JsonProperty(FIELD_HIDE_WIDGET_QUERY)
    public abstract boolean hideWidgetQuery();

    @JsonProperty(FIELD_CREATED_AT)
    @Nullable
    public abstract DateTime createdAt();

    /**
     * Setters called afterwards overwrite these presets, as create does with its firstNonNull
     * results; the presets only matter for code that builds an instance without setting these
     * properties.
     */
    public static Builder builder() {
        return new AutoValue_ReportConfiguration.Builder()
                .scope(DEFAULT_SCOPE)
                .hideWidgetDescription(false)
                .hideWidgetQuery(false)
                .parameterValues(Collections.emptyMap());
    }

    /**
     * ReportService derives updated and cleaned-up copies through this; every property, including
     * id and createdAt, carries over unless a setter overwrites it.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder scope(String scope);

        public abstract Builder entitySource(Optional<EntitySource> entitySource);

        public abstract Builder title(String title);

        public abstract Builder subtitle(String subtitle);

        public abstract Builder logo(String logo);

        public abstract Builder description(String description);

        public abstract Builder widgets(List<ReportWidget> widgets);

        public abstract Builder positions(List<ReportWidgetPosition> positions);

        public abstract Builder delivery(ReportDelivery delivery);

        public abstract Builder layout(@Nullable ReportLayout layout);

        public abstract Builder timezone(Optional<DateTimeZone> timezone);

        public abstract Builder parameterValues(Map<String, Parameter.Binding> parameterValues);

        public abstract Builder hideWidgetDescription(boolean hideWidgetDescription);

        public abstract Builder hideWidgetQuery(boolean hideWidgetQuery);

        public abstract Builder createdAt(@Nullable DateTime createdAt);

        public abstract ReportConfiguration build();
    }

    /**
     * Jackson calls this when it reads a stored document or a request body. Example: a document
     * with neither _scope nor parameter_values yields scope "DEFAULT" and an empty parameter map.
     * Subtitle, logo, description, layout and createdAt may stay null because their accessors are
     * Nullable, while the builder rejects a null title, widgets list, positions list or delivery.
     */
    @JsonCreator
    public static ReportConfiguration create(
            @JsonProperty(FIELD_ID) @Id @ObjectId String id,
            @JsonProperty(FIELD_SCOPE) @Nullable String scope,
            @JsonProperty(FIELD_TITLE) String title,
            @JsonProperty(FIELD_SUBTITLE) String subtitle,
            @JsonProperty(FIELD_LOGO) String logo,
            @JsonProperty(FIELD_DESCRIPTION) String description,
            @JsonProperty(FIELD_WIDGETS) List<ReportWidget> widgets,
            @JsonProperty(FIELD_POSITIONS) List<ReportWidgetPosition> positions,
            @JsonProperty(FIELD_DELIVERY) ReportDelivery delivery,
            @JsonProperty(FIELD_TIMEZONE) Optional<DateTimeZone> timezone,
            @JsonProperty(FIELD_LAYOUT) @Nullable ReportLayout layout,
            @JsonProperty("parameter_values") @Nullable Map<String, Parameter.Binding> parameterValues,
            @JsonProperty(FIELD_HIDE_WIDGET_DESCRIPTION) boolean hideWidgetDescription,
            @JsonProperty(FIELD_HIDE_WIDGET_QUERY) boolean hideWidgetQuery,
            @JsonProperty(FIELD_CREATED_AT) @Nullable DateTime createdAt
            ) {
        // firstNonNull cannot throw here, because each of its fallbacks is a non-null constant.
        return ReportConfiguration.builder()
                .id(id)
                .scope(MoreObjects.firstNonNull(scope, DEFAULT_SCOPE))
                .title(title)
                .subtitle(subtitle)
                .logo(logo)
                .description(description)
                .widgets(widgets)
                .positions(positions)
                .delivery(delivery)
                .timezone(timezone)
                .layout(layout)
                .parameterValues(MoreObjects.firstNonNull(parameterValues, Collections.emptyMap()))
                .hideWidgetDescription(hideWidgetDescription)
                .hideWidgetQuery(hideWidgetQuery)
                .createdAt(createdAt)
                .build();
    }
}
