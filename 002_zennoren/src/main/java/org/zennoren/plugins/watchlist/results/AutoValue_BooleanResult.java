/*
 * Immutable value behind BooleanResult that holds either an error or a Boolean outcome. The error
 * Optional must be non-null, while the Boolean may be null. The factories in BooleanResult set
 * exactly one side. equals and hashCode treat a null result as a value in its own right.
 */
package org.zennoren.plugins.watchlist.results;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;

final class AutoValue_BooleanResult extends BooleanResult {

    private final Optional<WatchlistResultError> error;

    @Nullable
    private final Boolean result;

    /**
     * Only the error is checked for null. The result stays nullable because ofError stores null
     * there.
     */
    AutoValue_BooleanResult(Optional<WatchlistResultError> error, @Nullable Boolean result) {
        if (error == null) {
            throw new NullPointerException("Null error");
        }
        this.error = error;
        this.result = result;
    }

    @Override
    public Optional<WatchlistResultError> error() {
        return error;
    }

    @Nullable
    @Override
    public Boolean result() {
        return result;
    }

    @Override
    public String toString() {
        return "BooleanResult{"
                + "error=" + error + ", "
                + "result=" + result
                + "}";
    }

    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        // The result is compared in a null-safe way: two null results are equal, and a null never
        // equals a non-null result.
        if (o instanceof BooleanResult) {
            BooleanResult that = (BooleanResult) o;
            return this.error.equals(that.error())
                    && (this.result == null ? that.result() == null : this.result.equals(that.result()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= error.hashCode();
        h$ *= 1000003;
        // A null result adds 0, so an error-only value hashes from its error alone.
        h$ ^= (result == null) ? 0 : result.hashCode();
        return h$;
    }

}
