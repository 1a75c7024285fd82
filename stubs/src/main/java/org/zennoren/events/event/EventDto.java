// Stand-in for the host server's event model: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * A stored event as event processors produce it and the events index holds it. The scores map is
 * the one the event carries, so changes to it are seen by everyone holding the event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EventDto(@JsonProperty("id") String id,
                       @JsonProperty("event_definition_type") String eventDefinitionType,
                       @JsonProperty("event_definition_id") String eventDefinitionId,
                       @JsonProperty("origin_context") Optional<String> originContext,
                       @JsonProperty("timestamp") DateTime eventTimestamp,
                       @JsonProperty("timestamp_processing") DateTime processingTimestamp,
                       @JsonProperty("timerange_start") Optional<DateTime> timerangeStart,
                       @JsonProperty("timerange_end") Optional<DateTime> timerangeEnd,
                       @JsonProperty("streams") Set<String> streams,
                       @JsonProperty("source_streams") Set<String> sourceStreams,
                       @JsonProperty("message") String message,
                       @JsonProperty("source") String source,
                       @JsonProperty("key_tuple") List<String> keyTuple,
                       @JsonProperty("key") String key,
                       @JsonProperty("priority") long priority,
                       @JsonProperty("alert") boolean alert,
                       @JsonProperty("fields") Map<String, String> fields,
                       @JsonProperty("group_by_fields") Map<String, String> groupByFields,
                       @JsonProperty("replay_info") Optional<EventReplayInfo> replayInfo,
                       @JsonProperty("scores") Map<String, Double> scores,
                       @JsonProperty("associated_assets") Set<String> associatedAssets) {
    @JsonCreator
    public EventDto {
        originContext = originContext == null ? Optional.empty() : originContext;
        timerangeStart = timerangeStart == null ? Optional.empty() : timerangeStart;
        timerangeEnd = timerangeEnd == null ? Optional.empty() : timerangeEnd;
        streams = streams == null ? Set.of() : streams;
        sourceStreams = sourceStreams == null ? Set.of() : sourceStreams;
        keyTuple = keyTuple == null ? List.of() : keyTuple;
        fields = fields == null ? Map.of() : fields;
        groupByFields = groupByFields == null ? Map.of() : groupByFields;
        replayInfo = replayInfo == null ? Optional.empty() : replayInfo;
        scores = scores == null ? new HashMap<>() : scores;
        associatedAssets = associatedAssets == null ? Set.of() : associatedAssets;
    }
}
