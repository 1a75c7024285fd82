/*
 * Immutable, JSON-serializable value holding the summary text, the resolved indicator template and
 * the default indicator that the ui_mapping endpoint returns for each subCategory.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * Wrapper class for returning Event Type Category. Allows embedding referenced Indicator Template and
 * Message Summary template to UI.
 */
@AutoValue
public abstract class EventTypeResponse {
    /**
     * The same constants name the JSON properties on the getters and on the creator parameters, so
     * serializing and deserializing use identical keys.
     */
    private static final String FIELD_SUMMARY = "summary";
    private static final String FIELD_INDICATOR_TEMPLATE = "indicatorTemplate";
    private static final String FIELD_DEFAULT_INDICATOR = "defaultIndicator";

    @JsonProperty(FIELD_SUMMARY)
    @Nullable
    public abstract String summary();

    @JsonProperty(FIELD_INDICATOR_TEMPLATE)
    @Nullable
    public abstract IndicatorTemplateResponse indicatorTemplate();

    @JsonProperty(FIELD_DEFAULT_INDICATOR)
    @Nullable
    public abstract String defaultIndicator();


    /**
     * Jackson and callers build instances through this factory. All three values may be null, and
     * the summaryTemplate argument is exposed as summary.
     */
    @JsonCreator
    public static EventTypeResponse create(@JsonProperty(FIELD_SUMMARY) String summaryTemplate,
                                           @JsonProperty(FIELD_INDICATOR_TEMPLATE) IndicatorTemplateResponse indicatorTemplate,
                                           @JsonProperty(FIELD_DEFAULT_INDICATOR) String defaultIndicator) {
        return new AutoValue_EventTypeResponse(summaryTemplate, indicatorTemplate, defaultIndicator);
    }
}
