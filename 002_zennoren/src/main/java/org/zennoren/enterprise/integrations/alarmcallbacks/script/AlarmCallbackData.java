/*
 * Holds one alert's stream, condition and message backlog as a value whose properties are fixed
 * once Builder has built it. The implementing class enforces which properties may be null. Stream
 * id, title and URL, trigger time, condition id, type, grace, parameters and repeat flag, the
 * backlog and its size are required. The stream, alert and condition descriptions and the
 * condition title may be null.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The alert data handed to the script: as JSON on standard input, and as the model for the
 * ${...} placeholders of the script arguments, under these property names.
 */
@AutoValue
abstract class AlarmCallbackData {
    @JsonProperty("stream_id")
    abstract String streamId();

    @JsonProperty("stream_name")
    abstract String streamTitle();

    @JsonProperty("stream_description")
    @Nullable
    abstract String streamDescription();

    @JsonProperty("stream_url")
    abstract String streamUrl();

    @JsonProperty("alert_description")
    @Nullable
    abstract String alertDescription();

    @JsonProperty("alert_triggered_at")
    abstract DateTime alertTriggeredAt();

    @JsonProperty("condition_id")
    abstract String conditionId();

    @JsonProperty("condition_description")
    @Nullable
    abstract String conditionDescription();

    @JsonProperty("condition_title")
    @Nullable
    abstract String conditionTitle();

    @JsonProperty("condition_type")
    abstract String conditionType();

    /**
     * Taken as an int, so it can never be null, but build() still fails if the builder's setter
     * for it was never called.
     */
    @JsonProperty("condition_grace")
    abstract int conditionGrace();

    @JsonProperty("condition_parameters")
    abstract Map<String, Object> conditionParameters();

    @JsonProperty("condition_repeat_notifications")
    abstract boolean conditionRepeatNotifications();

    @JsonProperty("message_backlog")
    abstract List<Map<String, Object>> messageBacklog();

    /**
     * Set apart from messageBacklog, so nothing here makes it equal to that list's size.
     */
    @JsonProperty("message_backlog_size")
    abstract int messageBacklogSize();

    /**
     * Every required property must be set before build(), which otherwise throws
     * IllegalStateException naming the unset ones.
     */
    static Builder builder() {
        return new AutoValue_AlarmCallbackData.Builder();
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder streamId(String streamId);

        abstract Builder streamTitle(String streamTitle);

        abstract Builder streamDescription(String streamDescription);

        abstract Builder streamUrl(String streamUrl);

        abstract Builder alertDescription(String alertDescription);

        abstract Builder alertTriggeredAt(DateTime alertTriggeredAt);

        abstract Builder conditionId(String conditionId);

        abstract Builder conditionDescription(String conditionDescription);

        abstract Builder conditionTitle(String conditionTitle);

        abstract Builder conditionType(String conditionType);

        abstract Builder conditionGrace(int conditionGrace);

        abstract Builder conditionParameters(Map<String, Object> conditionParameters);

        abstract Builder conditionRepeatNotifications(boolean conditionRepeatNotifications);

        abstract Builder messageBacklog(List<Map<String, Object>> messageBacklog);

        abstract Builder messageBacklogSize(int messageBacklogSize);

        abstract AlarmCallbackData build();
    }
}
