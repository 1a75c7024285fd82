/*
 * Declares a page of bundle entries and its total count, with JSON names bundles and total, plus a
 * Builder.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
@JsonAutoDetect
public abstract class HubListResponse {

    @JsonProperty("bundles")
    public abstract List<HubBundleResponse> bundles();

    @JsonProperty("total")
    public abstract int total();

    /**
     * Presets total to 0, so a caller that sets only bundles still builds; total is not derived
     * from the list size.
     */
    public static Builder builder() {
        return new AutoValue_HubListResponse.Builder()
                .total(0);
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder bundles(List<HubBundleResponse> bundles);

        public abstract Builder total(int total);

        public abstract HubListResponse build();
    }
}
