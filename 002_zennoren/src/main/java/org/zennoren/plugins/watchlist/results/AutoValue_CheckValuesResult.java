/*
 * Immutable value behind CheckValuesResult that holds either an error or a set of strings. The
 * error Optional must be non-null, and the set is nullable so the error case can leave it empty.
 * Equality and hashing cover both fields, with null handled explicitly.
 */
package org.zennoren.plugins.watchlist.results;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;

final class AutoValue_CheckValuesResult extends CheckValuesResult {

    private final Optional<WatchlistResultError> error;

    @Nullable
    private final Set<String> result;

    /**
     * Only the error is checked. A null set is stored as given, and so is an empty set, which
     * stays distinct from null.
     */
    AutoValue_CheckValuesResult(Optional<WatchlistResultError> error, @Nullable Set<String> result) {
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
    public Set<String> result() {
        return result;
    }

    @Override
    public String toString() {
        return "CheckValuesResult{"
                + "error=" + error + ", "
                + "result=" + result
                + "}";
    }

    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        // The error Optionals must be equal. The sets must both be null or hold the same elements;
        // an empty set does not equal null.
        if (o instanceof CheckValuesResult) {
            CheckValuesResult that = (CheckValuesResult) o;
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
        // A null set adds 0. An empty set adds its hash instead.
        h$ ^= (result == null) ? 0 : result.hashCode();
        return h$;
    }

}
