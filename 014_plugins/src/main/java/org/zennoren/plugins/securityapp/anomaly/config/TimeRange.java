/*
 * Declares the time range type and its JSON mapping: Jackson deserializes it by calling
 * Builder.create(), then the to and from setters, then build(), so JSON lacking either key fails
 * in build(). NON_ABSENT only omits absent values, and both primitive longs are always written.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = TimeRange.Builder.class)
@AutoValue
public abstract class TimeRange {

  @JsonProperty("to")
  public abstract long to();

  @JsonProperty("from")
  public abstract long from();

  @AutoValue.Builder
  public static abstract class Builder {

    @JsonProperty("to")
    public abstract Builder to(long to);

    @JsonProperty("from")
    public abstract Builder from(long from);

    public abstract TimeRange build();

    /**
     * Marked as the creator, so Jackson calls it to get a fresh, empty builder for each TimeRange
     * it reads.
     */
    @JsonCreator
    public static Builder create() {
      return new AutoValue_TimeRange.Builder();
    }
  }
}
