/*
 * Abstract value type for a usage-summary lookup, like the details input but without paging or
 * sorting. create hands the four values to AutoValue_UsageSummaryRequestInput, which rejects a
 * null id or summary type.
 */
package org.zennoren.plugins.searchfilters.db.input;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

@AutoValue
public abstract class UsageSummaryRequestInput {
    public abstract String searchFilterId();

    @Nullable public abstract BsonDocument mongoQuery();

    @Nullable public abstract SearchFilterUsageType viewType();

    public abstract UsageSummaryType usageSummaryType();

    public static UsageSummaryRequestInput create(String searchFilterId, @Nullable BsonDocument mongoQuery, @Nullable SearchFilterUsageType viewType, UsageSummaryType usageSummaryType) {
        return new AutoValue_UsageSummaryRequestInput(searchFilterId, mongoQuery, viewType, usageSummaryType);
    }
}
