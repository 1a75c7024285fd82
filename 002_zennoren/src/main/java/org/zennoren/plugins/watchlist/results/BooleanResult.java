/*
 * Result type that carries either an error or a Boolean outcome, with one static factory for each
 * case.
 */
package org.zennoren.plugins.watchlist.results;

import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;

@AutoValue
public abstract class BooleanResult {
    public abstract Optional<WatchlistResultError> error();

    @Nullable
    public abstract Boolean result();

    /**
     * The error is wrapped with Optional.of, so a null error throws NullPointerException.
     */
    public static BooleanResult ofError(WatchlistResultError error) {
        return new AutoValue_BooleanResult(Optional.of(error), null);
    }

    /**
     * The error is empty and the result is stored as given. A null Boolean leaves neither side
     * set.
     */
    public static BooleanResult ofResult(Boolean result) {
        return new AutoValue_BooleanResult(Optional.empty(), result);
    }
}
