/*
 * Jackson-facing definition of a request that names a WatchlistType and a list of string values.
 * Deserialization goes through create, and both properties are required because the implementation
 * rejects null.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.zennoren.plugins.watchlist.WatchlistType;

@AutoValue
@JsonAutoDetect
public abstract class WatchlistRequest {
    @JsonProperty
    @NotNull
    public abstract WatchlistType type();

    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @NotNull
    public abstract List<String> values();

    /**
     * Reads the JSON properties type and values. If either is missing, a null reaches the
     * constructor and creation fails with NullPointerException.
     */
    @JsonCreator
    public static WatchlistRequest create(@JsonProperty("type") WatchlistType type, @JsonProperty("values") List<String> values) {
        return new AutoValue_WatchlistRequest(type, values);
    }
}
