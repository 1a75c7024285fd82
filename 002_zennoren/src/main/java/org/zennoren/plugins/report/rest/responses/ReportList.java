/*
 * Immutable JSON response carrying a list of report configurations and an int index. Jackson
 * writes it from the accessors and reads it back through create.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.report.api.ReportConfiguration;

@JsonAutoDetect
@AutoValue
public abstract class ReportList {
    @JsonProperty
    public abstract List<ReportConfiguration> reports();

    @JsonProperty
    public abstract int index();

    /**
     * Under Jackson's default settings, a payload without index yields 0 because the parameter is
     * a primitive int. AutoValue's constructor rejects a null reports list.
     */
    @JsonCreator
    public static ReportList create(@JsonProperty("reports") List<ReportConfiguration> reports,
                                    @JsonProperty("index") int index) {
        return new AutoValue_ReportList(reports, index);
    }

}
