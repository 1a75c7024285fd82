/*
 * JSON payload that carries a list of regions under "regions" and a count under "total". create
 * delegates to AutoValue_RegionsResponse.
 */
package org.zennoren.plugins.archive.rest.s3;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
@JsonAutoDetect
public abstract class RegionsResponse {

    private static final String REGIONS = "regions";
    private static final String TOTAL = "total";

    @JsonProperty(REGIONS)
    public abstract List<AWSRegion> regions();

    @JsonProperty(TOTAL)
    public abstract long total();

    /**
     * total is taken as passed and is never compared with regions.size(). S3Resource supplies the
     * list size itself.
     */
    public static RegionsResponse create(@JsonProperty(REGIONS) List<AWSRegion> regions, @JsonProperty(TOTAL) long total) {
        return new AutoValue_RegionsResponse(regions, total);
    }
}
