/*
 * Immutable JSON response pairing a list of report history summaries with a total count. Jackson
 * builds it through the create factory and writes it from the accessors.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@AutoValue
public abstract class ReportHistoryList {

    @JsonProperty
    public abstract long total();

    @JsonProperty
    public abstract List<ReportHistorySummary> history();

    /**
     * Jackson maps the JSON key history to the reportHistory parameter. The shown code does not
     * derive total from the list size. AutoValue's generated constructor rejects a null list.
     */
    @JsonCreator
    public static ReportHistoryList create(@JsonProperty("total") long total,
                                           @JsonProperty("history") List<ReportHistorySummary> reportHistory) {
        return new AutoValue_ReportHistoryList(total, reportHistory);
    }
}
