/*
 * Describes why a watchlist operation failed, as a kind, the watchlist type involved and a
 * message. The three factories each fix the kind and the message text. The REST resource chooses
 * the HTTP status from the kind.
 */
package org.zennoren.plugins.watchlist;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class WatchlistResultError {

    public enum ErrorType {
        ERROR, WATCHLIST_NOT_FOUND, TYPE_NOT_FOUND
    }

    public abstract ErrorType errorType();
    public abstract WatchlistType type();
    public abstract String message();

    static WatchlistResultError watchlistNotFound(
            final WatchlistType type
    ) {
        return new AutoValue_WatchlistResultError(
                ErrorType.WATCHLIST_NOT_FOUND,
                type,
                "DataAdapter/Table for Watchlist is missing"
        );
    }

    static WatchlistResultError typeNotFound(
            final WatchlistType type
    ) {
        return new AutoValue_WatchlistResultError(
                ErrorType.TYPE_NOT_FOUND,
                type,
                "Type missing in Watchlist: " + type
        );
    }

    static WatchlistResultError unknownError(
            final WatchlistType type
    ) {
        return new AutoValue_WatchlistResultError(
                ErrorType.ERROR,
                type,
                "An error occurred: "
        );
    }


}
