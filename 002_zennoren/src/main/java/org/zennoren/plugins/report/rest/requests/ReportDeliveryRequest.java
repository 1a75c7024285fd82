/*
 * Wraps one ReportDelivery under the JSON key "delivery", so Jackson binds a body of the form
 * {"delivery": {...}} through create.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
public abstract class ReportDeliveryRequest {
    @JsonProperty("delivery")
    public abstract ReportDelivery delivery();

    @JsonCreator
    public static ReportDeliveryRequest create(@JsonProperty("delivery") ReportDelivery delivery) {
        return new AutoValue_ReportDeliveryRequest(delivery);
    }
}
