/*
 * Result type that carries either an error or a CheckFieldsResponse, with one static factory for
 * each case.
 */
package org.zennoren.plugins.watchlist.results;

import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.watchlist.WatchlistResultError;
import org.zennoren.plugins.watchlist.rest.CheckFieldsResponse;

@AutoValue
public abstract class CheckFieldsResult {
    public abstract Optional<WatchlistResultError> error();

    @Nullable
    public abstract CheckFieldsResponse result();

    /**
     * Optional.of rejects a null error, and the response is set to null.
     */
    public static CheckFieldsResult ofError(WatchlistResultError error) {
        return new AutoValue_CheckFieldsResult(Optional.of(error), null);
    }

    /**
     * The error is left empty and the response is stored unchanged. Nothing rejects a null
     * response here.
     */
    public static CheckFieldsResult ofResult(CheckFieldsResponse result) {
        return new AutoValue_CheckFieldsResult(Optional.empty(), result);
    }
}
