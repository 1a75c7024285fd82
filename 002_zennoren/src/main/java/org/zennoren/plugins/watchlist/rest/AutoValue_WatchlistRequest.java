/*
 * Immutable value behind WatchlistRequest that pairs a WatchlistType with a list of string values.
 * Both fields are mandatory: @NotNull declares the constraint for bean validation, and the
 * constructor also enforces it at build time. Equality, hashing and toString use the type first
 * and then the list.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.zennoren.plugins.watchlist.WatchlistType;
import org.jspecify.annotations.Nullable;

final class AutoValue_WatchlistRequest extends WatchlistRequest {

    @NotNull
    private final WatchlistType type;

    @NotNull
    private final List<String> values;

    /**
     * A null type or list throws here. When Jackson passes null for a missing JSON property
     * through WatchlistRequest.create, deserialization fails at this point instead of producing a
     * half-filled request.
     */
    AutoValue_WatchlistRequest(
            @NotNull WatchlistType type,
            @NotNull List<String> values) {
        if (type == null) {
            throw new NullPointerException("Null type");
        }
        this.type = type;
        if (values == null) {
            throw new NullPointerException("Null values");
        }
        this.values = values;
    }

    @JsonProperty
    @NotNull
    @Override
    public WatchlistType type() {
        return type;
    }

    /**
     * Because single values are accepted as arrays, a JSON value of "a" reads as a one-element
     * list ["a"].
     */
    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @NotNull
    @Override
    public List<String> values() {
        return values;
    }

    @Override
    public String toString() {
        return "WatchlistRequest{"
                + "type=" + type + ", "
                + "values=" + values
                + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // The type is compared with equals. The value lists are compared element by element, so
        // order and duplicates matter.
        if (o instanceof WatchlistRequest) {
            WatchlistRequest that = (WatchlistRequest) o;
            return this.type.equals(that.type())
                    && this.values.equals(that.values());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= values.hashCode();
        return h$;
    }

}
