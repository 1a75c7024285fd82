/*
 * Carries the computed result of one widget as a JSON-serializable value. It holds the search
 * results, when they were computed, the field types involved and any search errors. result,
 * calculatedAt and fieldTypes are required. errors may be null and is left out of the JSON when it
 * is.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.rest.MappedFieldTypeDTO;
import org.joda.time.DateTime;

final class AutoValue_WidgetValueSummary extends WidgetValueSummary {

  private final Set<SearchType.Result> result;

  private final DateTime calculatedAt;

  private final Set<MappedFieldTypeDTO> fieldTypes;

  @Nullable
  private final Set<SearchError> errors;

  /**
   * Rejects a null result, calculatedAt or fieldTypes with a NullPointerException naming that
   * argument. errors is stored even when null.
   */
  AutoValue_WidgetValueSummary(
      Set<SearchType.Result> result,
      DateTime calculatedAt,
      Set<MappedFieldTypeDTO> fieldTypes,
      @Nullable Set<SearchError> errors) {
    if (result == null) {
      throw new NullPointerException("Null result");
    }
    this.result = result;
    if (calculatedAt == null) {
      throw new NullPointerException("Null calculatedAt");
    }
    this.calculatedAt = calculatedAt;
    if (fieldTypes == null) {
      throw new NullPointerException("Null fieldTypes");
    }
    this.fieldTypes = fieldTypes;
    this.errors = errors;
  }

  @JsonProperty
  @Override
  public Set<SearchType.Result> result() {
    return result;
  }

  @JsonProperty("calculated_at")
  @Override
  public DateTime calculatedAt() {
    return calculatedAt;
  }

  @JsonProperty("field_types")
  @Override
  public Set<MappedFieldTypeDTO> fieldTypes() {
    return fieldTypes;
  }

  /**
   * NON_ABSENT drops the "errors" key from the output when the value is null. An empty set is
   * still written.
   */
  @JsonInclude(JsonInclude.Include.NON_ABSENT)
  @JsonProperty("errors")
  @Nullable
  @Override
  public Set<SearchError> errors() {
    return errors;
  }

  @Override
  public String toString() {
    return "WidgetValueSummary{"
        + "result=" + result + ", "
        + "calculatedAt=" + calculatedAt + ", "
        + "fieldTypes=" + fieldTypes + ", "
        + "errors=" + errors
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WidgetValueSummary that) {
      return this.result.equals(that.result())
          && this.calculatedAt.equals(that.calculatedAt())
          && this.fieldTypes.equals(that.fieldTypes())
          && (this.errors == null ? that.errors() == null : this.errors.equals(that.errors()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Four rounds of multiply-by-1000003 then XOR. A null errors set adds 0, so it hashes
    // differently from a non-null empty set whose hash is 0 only if that set's own hashCode
    // returns 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.result.hashCode();
    h$ *= 1000003;
    h$ ^= this.calculatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.fieldTypes.hashCode();
    h$ *= 1000003;
    h$ ^= (this.errors == null) ? 0 : this.errors.hashCode();
    return h$;
  }

}
