/*
 * Abstract value type for a paginated usage-details lookup. create passes all eight values to
 * AutoValue_UsageDetailsRequestInput, which rejects null for every field not marked @Nullable.
 */
package org.zennoren.plugins.searchfilters.db.input;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

@AutoValue
public abstract class UsageDetailsRequestInput {
    public abstract String searchFilterId();

    @Nullable public abstract BsonDocument mongoQuery();

    @Nullable public abstract SearchFilterUsageType viewType();

    public abstract UsageSummaryType usageSummaryType();

    public abstract int page();

    public abstract int perPage();

    public abstract String sortField();

    public abstract String order();

    /**
     * Arguments follow the order of the accessors; page, perPage and the sort strings are not
     * validated beyond the null checks.
     */
    public static UsageDetailsRequestInput create(
           String searchFilterId,
           @Nullable BsonDocument mongoQuery,
           @Nullable SearchFilterUsageType viewType,
           UsageSummaryType usageSummaryType,
           int page,
           int perPage,
           String sortField,
           String order
    ) {
        return new AutoValue_UsageDetailsRequestInput(searchFilterId, mongoQuery, viewType, usageSummaryType, page, perPage, sortField, order);
    }
}
