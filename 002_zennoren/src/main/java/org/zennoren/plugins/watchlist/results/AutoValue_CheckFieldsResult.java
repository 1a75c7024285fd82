/*
 * Immutable value behind CheckFieldsResult that holds either an error or a CheckFieldsResponse.
 * The error Optional must be non-null, and the response may be null, which is how the error case
 * is stored. Equality and hashing cover both fields and handle a null response.
 */
package org.zennoren.plugins.watchlist.results;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;
import org.zennoren.plugins.watchlist.rest.CheckFieldsResponse;

final class AutoValue_CheckFieldsResult extends CheckFieldsResult {

    private final Optional<WatchlistResultError> error;

    @Nullable
    private final CheckFieldsResponse result;

    /**
     * The error Optional is required. The response is left nullable because ofError passes null
     * for it.
     */
    AutoValue_CheckFieldsResult(Optional<WatchlistResultError> error, @Nullable CheckFieldsResponse result) {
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
    public CheckFieldsResponse result() {
        return result;
    }

    @Override
    public String toString() {
        return "CheckFieldsResult{"
                + "error=" + error + ", "
                + "result=" + result
                + "}";
    }

    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        // The error Optionals must be equal, and the responses must either both be null or be
        // equal by CheckFieldsResponse.equals.
        if (o instanceof CheckFieldsResult) {
            CheckFieldsResult that = (CheckFieldsResult) o;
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
        // A null response adds 0 after the multiply. A present response adds its own hash, which
        // is built from its three Optionals.
        h$ ^= (result == null) ? 0 : result.hashCode();
        return h$;
    }

}
