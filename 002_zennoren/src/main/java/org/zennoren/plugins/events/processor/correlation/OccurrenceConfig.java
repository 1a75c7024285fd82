/*
 * Immutable value holding an optional from and to count, either of which may be null; Jackson
 * builds it through create from the JSON keys from and to, and serialises it under the same keys.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class OccurrenceConfig {
    public static final String FIELD_FROM = "from";
    public static final String FIELD_TO = "to";

    @JsonProperty(FIELD_FROM)
    @Nullable
    public abstract Integer from();

    @JsonProperty(FIELD_TO)
    @Nullable
    public abstract Integer to();

    @JsonCreator
    public static OccurrenceConfig create(@JsonProperty(FIELD_FROM) Integer from, @JsonProperty(FIELD_TO) Integer to) {
        return new AutoValue_OccurrenceConfig(from, to);
    }
}
