/*
 * Reduces a message summary template to its summary text for the ui_mapping endpoint. The String
 * overload is Jackson's creator, and the template overload only forwards mst.summary() to it.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.contentui.MessageSummaryTemplate;

@AutoValue
public abstract class SummaryTemplateResponse {
    @JsonProperty("summary")
    public abstract String summary();

    @JsonCreator
    public static SummaryTemplateResponse create(@JsonProperty("summary") String summary) {
        return new AutoValue_SummaryTemplateResponse(summary);
    }

    public static SummaryTemplateResponse create(MessageSummaryTemplate mst) {
        return create(mst.summary());
    }
}
