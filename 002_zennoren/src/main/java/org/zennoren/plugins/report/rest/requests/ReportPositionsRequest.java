/*
 * Jackson binding for a request body whose "positions" key holds a list of report widget
 * positions, built through create into an immutable AutoValue instance.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.report.api.ReportWidgetPosition;

@AutoValue
@JsonAutoDetect
public abstract class ReportPositionsRequest {
    @JsonProperty("positions")
    public abstract List<ReportWidgetPosition> positions();

    /**
     * The list is not marked nullable, so AutoValue rejects a null or absent list with a
     * NullPointerException.
     */
    @JsonCreator
    public static ReportPositionsRequest create(@JsonProperty("positions") List<ReportWidgetPosition> positions) {
        return new AutoValue_ReportPositionsRequest(positions);
    }
}
