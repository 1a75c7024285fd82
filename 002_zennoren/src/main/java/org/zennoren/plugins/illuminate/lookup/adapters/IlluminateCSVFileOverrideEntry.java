/*
 * Declares the override entry as an abstract value type whose only factory, create, is also its
 * JSON creator, so code and Jackson build entries the same way.
 */
package org.zennoren.plugins.illuminate.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One override: the value that replaces the entry under the key of a CSV data adapter.
 */
@AutoValue
public abstract class IlluminateCSVFileOverrideEntry {
    @JsonProperty("data_adapter_id")
    public abstract String dataAdapterId();

    @JsonProperty("key")
    public abstract String key();

    @JsonProperty("value")
    public abstract String value();

    /**
     * All three arguments are required. A null, including a property absent from the JSON, raises
     * NullPointerException in the concrete class's constructor.
     */
    @JsonCreator
    public static IlluminateCSVFileOverrideEntry create(@JsonProperty("data_adapter_id") String dataAdapterId,
                                                        @JsonProperty("key") String key,
                                                        @JsonProperty("value") String value) {
        return new AutoValue_IlluminateCSVFileOverrideEntry(dataAdapterId, key, value);
    }
}
