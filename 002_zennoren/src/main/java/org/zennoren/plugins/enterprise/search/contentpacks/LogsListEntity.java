/*
 * An immutable log list search type in content pack form, built through the nested builder and
 * read and written as JSON under the key on each accessor. The properties not marked @Nullable are
 * required: id, type, streams, sort and size. The builder's build() refuses to produce an entity
 * while any of them is unset. The nullable ones may be left out and stay null.
 */
package org.zennoren.plugins.enterprise.search.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.SearchTypeEntity;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/** A log list search type as a content pack carries it, with its streams named by their content pack ids. */
@AutoValue
public abstract class LogsListEntity implements SearchTypeEntity {
    @Override
    @JsonProperty("id")
    public abstract String id();

    @Override
    @JsonProperty("type")
    public abstract String type();

    /**
     * Nullable, so a pack that leaves out "after" still builds. The list is carried as given,
     * without checks.
     */
    @JsonProperty("after")
    @Nullable
    public abstract List<Object> after();

    @JsonProperty("query")
    @Nullable
    public abstract BackendQuery query();

    @JsonProperty("streams")
    public abstract Set<String> streams();

    @JsonProperty("filter")
    @Nullable
    public abstract Filter filter();

    @JsonProperty("fields")
    @Nullable
    public abstract Set<String> fields();

    @JsonProperty("name")
    @Nullable
    public abstract String name();

    @JsonProperty("timerange")
    @Nullable
    public abstract DerivedTimeRange timerange();

    /**
     * Required; there is no default, so a pack must always name a sort order.
     */
    @JsonProperty("sort")
    public abstract Sort.Order sort();

    /**
     * A primitive int has no null to stand for "absent", so build() fails unless size was set
     * explicitly. No range check is made here.
     */
    @JsonProperty("size")
    public abstract int size();

    @JsonProperty("tie_breaker")
    @Nullable
    public abstract String tieBreaker();

    /**
     * Starts with no property set, so every required property has to be given before build().
     */
    public static Builder builder() {
        return new AutoValue_LogsListEntity.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder type(String type);

        public abstract Builder after(@Nullable List<Object> after);

        public abstract Builder query(@Nullable BackendQuery query);

        public abstract Builder streams(Set<String> streams);

        public abstract Builder filter(@Nullable Filter filter);

        public abstract Builder fields(@Nullable Set<String> fields);

        public abstract Builder name(@Nullable String name);

        public abstract Builder timerange(@Nullable DerivedTimeRange timerange);

        public abstract Builder sort(Sort.Order sort);

        public abstract Builder size(int size);

        public abstract Builder tieBreaker(@Nullable String tieBreaker);

        /**
         * Throws IllegalStateException naming each required property (id, type, streams, sort,
         * size) that was never set.
         */
        public abstract LogsListEntity build();
    }
}
