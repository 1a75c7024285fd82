/*
 * Holds the body of create and update calls for message summary templates, bound from JSON through
 * create with the snake_case key template_id. Only description may be null. AutoValue's generated
 * constructor rejects null for the other three, so a body missing template_id, summary or title
 * fails while it is being read.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class MessageSummaryTemplateRequest {

    @JsonProperty("template_id")
    public abstract String templateId();

    @JsonProperty("summary")
    public abstract String summary();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonCreator
    public static MessageSummaryTemplateRequest create(@JsonProperty("template_id") String templateId,
                                                       @JsonProperty("summary") String summary,
                                                       @JsonProperty("title") String title,
                                                       @JsonProperty("description") String description) {
        return new AutoValue_MessageSummaryTemplateRequest(templateId, summary, title, description);
    }
}
