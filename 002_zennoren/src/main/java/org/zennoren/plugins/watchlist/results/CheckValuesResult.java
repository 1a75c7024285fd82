/*
 * Result type that carries either an error or a set of strings, with one static factory for each
 * case.
 */
package org.zennoren.plugins.watchlist.results;

import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;

@AutoValue
public abstract class CheckValuesResult {
    public abstract Optional<WatchlistResultError> error();

    @Nullable
    public abstract Set<String> result();

    /**
     * Optional.of makes a null error throw, and the set is stored as null.
     */
    public static CheckValuesResult ofError(WatchlistResultError error) {
        return new AutoValue_CheckValuesResult(Optional.of(error), null);
    }

    /**
     * The error is left empty and the set is stored as passed. An empty set is a valid result and
     * differs from null.
     */
    public static CheckValuesResult ofResult(Set<String> result) {
        return new AutoValue_CheckValuesResult(Optional.empty(), result);
    }
}
