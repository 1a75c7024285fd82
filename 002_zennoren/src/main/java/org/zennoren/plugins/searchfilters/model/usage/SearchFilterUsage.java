/*
 * Common contract for anything that uses a search filter: id, type, owner and title under the JSON
 * keys declared here. The records and value classes in this package reuse these key constants.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewLike;

public interface SearchFilterUsage {
    public static final String ID_MONGO_FIELD = "_id";
    public static final String ID_DOCUMENT_FIELD = "id";
    public static final String TYPE_FIELD = "type";
    public static final String TITLE_FIELD = "title";
    public static final String OWNER_FIELD = "owner";
    public static final String CAPABILITY_FIELD = "capability";

    @JsonProperty(ID_DOCUMENT_FIELD)
    String id();

    @JsonProperty(TYPE_FIELD)
    SearchFilterUsageType type();

    @JsonProperty(OWNER_FIELD)
    @Nullable
    String owner();

    @JsonProperty(TITLE_FIELD)
    String title();

    /**
     * Adapts this usage to ViewLike without copying: the anonymous class reads id() and type()
     * from this usage on each call. Its type is null for usage types without a view type.
     * JsonIgnore keeps it out of JSON.
     */
    @JsonIgnore
    default ViewLike asViewLike() {
        return new ViewLike() {
            @Override
            public String id() {
                return SearchFilterUsage.this.id();
            }

            @Override
            public ViewDTO.Type type() {
                return SearchFilterUsage.this.type().asViewType();
            }
        };
    }
}
