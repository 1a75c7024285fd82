// Stand-in for the host server's sort order: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.mongodb.client.model.Sorts;
import org.bson.conversions.Bson;

import java.util.Locale;

public enum SortOrder {
    ASCENDING, DESCENDING;

    /** "asc"/"desc" as the REST API and JSON bodies take them (also the long names, in any case). */
    @JsonCreator
    public static SortOrder fromString(String order) {
        return switch (order.toLowerCase(Locale.ROOT)) {
            case "asc", "ascending" -> ASCENDING;
            case "desc", "descending" -> DESCENDING;
            default -> throw new IllegalArgumentException("Unknown sort order <" + order + ">");
        };
    }

    /** "asc" or "desc", as JSON bodies carry it. */
    @JsonValue
    public String toString() {
        return this == ASCENDING ? "asc" : "desc";
    }

    public Bson toBsonSort(String field) {
        return this == ASCENDING ? Sorts.ascending(field) : Sorts.descending(field);
    }
}
