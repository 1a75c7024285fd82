/*
 * Lists the three watchlist kinds. Each serializes to JSON as its lowercase key, which the service
 * also uses as the lookup key.
 */
package org.zennoren.plugins.watchlist;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

public enum WatchlistType {
    IP("ip"),
    USER("user"),
    HASH("hash");

    private String type;

    WatchlistType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }

    public static WatchlistType fromString(String type) {
        // Upper-cases the text with Locale.ROOT, so "ip" and "Ip" both give IP. Any other text
        // makes valueOf throw IllegalArgumentException.
        return valueOf(type.toUpperCase(Locale.ROOT));
    }
}
