/*
 * Immutable value object holding a widget's search results, when they were calculated, the mapped
 * field types and any errors. Jackson writes each of these under the snake_case key given in its
 * annotation.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.rest.MappedFieldTypeDTO;
import org.joda.time.DateTime;

@JsonAutoDetect
@AutoValue
public abstract class WidgetValueSummary {

    @JsonProperty
    public abstract Set<SearchType.Result> result();

    @JsonProperty(value = "calculated_at")
    public abstract DateTime calculatedAt();

    @JsonProperty(value = "field_types")
    public abstract Set<MappedFieldTypeDTO> fieldTypes();

    /**
     * This is the only nullable property. When it is null, NON_ABSENT leaves the errors key out of
     * the JSON instead of writing null.
     */
    @Nullable
    @JsonProperty(value = "errors")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public abstract Set<SearchError> errors();

    /**
     * A plain factory without a JsonCreator annotation. AutoValue throws on a null result,
     * calculatedAt or fieldTypes but accepts a null errors set.
     */
    public static WidgetValueSummary create(Set<SearchType.Result> result, DateTime calculatedAt, Set<MappedFieldTypeDTO> fieldTypes, Set<SearchError> errors) {
        return new AutoValue_WidgetValueSummary(result, calculatedAt, fieldTypes, errors);
    }
}
