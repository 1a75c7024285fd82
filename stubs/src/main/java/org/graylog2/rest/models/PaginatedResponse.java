// Stand-in for the host server's REST models: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models;

import com.fasterxml.jackson.annotation.JsonValue;
import org.graylog2.database.PaginatedList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** One page of entities under the given key, with the page's place in the whole result. */
public class PaginatedResponse<T> {
    private final String listKey;
    private final PaginatedList<T> list;

    private PaginatedResponse(String listKey, PaginatedList<T> list) {
        this.listKey = listKey;
        this.list = list;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> list) {
        return new PaginatedResponse<>(listKey, list);
    }

    /** With the query that selected the page (null: none) and extra context entries. */
    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> list, String query, Map<String, Object> context) {
        final PaginatedResponse<T> response = new PaginatedResponse<>(listKey, list);
        response.extra.put("query", query);
        if (context != null) {
            response.extra.put("context", context);
        }
        return response;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> list, String query) {
        return create(listKey, list, query, null);
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> list, Map<String, Object> context) {
        final PaginatedResponse<T> response = new PaginatedResponse<>(listKey, list);
        response.extra.put("context", context);
        return response;
    }

    private final Map<String, Object> extra = new LinkedHashMap<>();

    public PaginatedList<T> paginatedList() {
        return list;
    }

    @JsonValue
    public Map<String, Object> jsonValue() {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put(listKey, new ArrayList<>(list));
        json.put("pagination", list.pagination());
        json.put("total", list.pagination().total());
        json.put("count", list.pagination().count());
        json.put("page", list.pagination().page());
        json.put("per_page", list.pagination().perPage());
        json.putAll(extra);
        return json;
    }
}
