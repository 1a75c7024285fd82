/*
 * Wraps a ReportScheduling under the JSON key "scheduling" so Jackson can bind a request body
 * through create.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
public abstract class ReportSchedulingRequest {

    @JsonProperty("scheduling")
    public abstract ReportScheduling scheduling();

    /**
     * The scheduling property is not marked nullable, so AutoValue rejects a null or absent object
     * with a NullPointerException.
     */
    @JsonCreator
    public static ReportSchedulingRequest create(@JsonProperty("scheduling") ReportScheduling scheduling) {
        return new AutoValue_ReportSchedulingRequest(scheduling);
    }
}
