// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import org.joda.time.DateTime;
import org.zennoren.events.fields.FieldValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An event made by an event processor: its definition, time, message, fields, source streams and replay search. */
public class Event {
    private final String id;
    private final String eventDefinitionType;
    private final String eventDefinitionId;
    private final DateTime eventTimestamp;
    private final String message;
    private final Set<String> sourceStreams = new LinkedHashSet<>();
    private final Map<String, FieldValue> fields = new HashMap<>();
    private Map<String, String> groupByFields = Map.of();
    private EventReplayInfo replayInfo;
    private final Set<String> streams = new LinkedHashSet<>();

    public Event(String id, String eventDefinitionType, String eventDefinitionId, DateTime eventTimestamp, String message) {
        this.id = id;
        this.eventDefinitionType = eventDefinitionType;
        this.eventDefinitionId = eventDefinitionId;
        this.eventTimestamp = eventTimestamp;
        this.message = message;
    }

    /** The event of a stored event record. */
    public static Event fromDto(EventDto dto) {
        final Event event = new Event(dto.id(), dto.eventDefinitionType(), dto.eventDefinitionId(), dto.eventTimestamp(), dto.message());
        dto.sourceStreams().forEach(event::addSourceStream);
        dto.streams().forEach(event::addStream);
        dto.fields().forEach((name, value) -> event.setField(name, FieldValue.string(value)));
        event.setGroupByFields(dto.groupByFields());
        dto.replayInfo().ifPresent(event::setReplayInfo);
        dto.scores().forEach(event::setScore);
        event.addAssociatedAssets(dto.associatedAssets());
        return event;
    }

    private String originContext;

    /** Where the event came from (see EventOriginContext); null when not known. */
    public String getOriginContext() {
        return originContext;
    }

    public void setOriginContext(String originContext) {
        this.originContext = originContext;
    }

    public void addStream(String stream) {
        streams.add(stream);
    }

    public Set<String> getStreams() {
        return streams;
    }

    /** The event as a document of the events index; the meter counts the serializations. */
    public Map<String, Object> toElasticSearchObject(com.fasterxml.jackson.databind.ObjectMapper objectMapper, com.codahale.metrics.Meter meter) {
        // The stub builds this document by hand, ignores the object mapper, marks the meter on
        // every call and leaves out scores, assets, replay info and origin context, unlike the
        // host's events, which convert the event's stored form with the mapper.
        final Map<String, Object> source = new HashMap<>();
        source.put("id", id);
        source.put("event_definition_type", eventDefinitionType);
        source.put("event_definition_id", eventDefinitionId);
        source.put("timestamp", eventTimestamp == null ? null : org.graylog2.plugin.Tools.buildElasticSearchTimeFormat(eventTimestamp.withZone(org.joda.time.DateTimeZone.UTC)));
        source.put("message", message);
        source.put("streams", java.util.List.copyOf(streams));
        source.put("source_streams", java.util.List.copyOf(sourceStreams));
        final Map<String, String> fieldValues = new HashMap<>();
        fields.forEach((name, value) -> fieldValues.put(name, value.value()));
        source.put("fields", fieldValues);
        source.put("group_by_fields", groupByFields);
        meter.mark();
        return source;
    }

    public String getId() {
        return id;
    }

    public String getEventDefinitionType() {
        return eventDefinitionType;
    }

    public String getEventDefinitionId() {
        return eventDefinitionId;
    }

    public DateTime getEventTimestamp() {
        return eventTimestamp;
    }

    public String getMessage() {
        return message;
    }

    public Set<String> getSourceStreams() {
        return sourceStreams;
    }

    public void addSourceStream(String sourceStream) {
        sourceStreams.add(sourceStream);
    }

    public Map<String, FieldValue> getFields() {
        return fields;
    }

    public FieldValue getField(String name) {
        return fields.get(name);
    }

    public void setField(String name, FieldValue value) {
        fields.put(name, value);
    }

    public Map<String, String> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(Map<String, String> groupByFields) {
        this.groupByFields = Map.copyOf(groupByFields);
    }

    private final Map<String, Double> scores = new HashMap<>();
    private final Set<String> associatedAssets = new LinkedHashSet<>();

    /** Sets one named score of the event (e.g. a risk score). */
    public void setScore(String name, double score) {
        scores.put(name, score);
    }

    public Map<String, Double> getScores() {
        return scores;
    }

    public void addAssociatedAssets(Set<String> assetIds) {
        associatedAssets.addAll(assetIds);
    }

    public Set<String> getAssociatedAssets() {
        return associatedAssets;
    }

    /** The event as it is stored, with its current fields, scores and assets. */
    public EventDto toDto() {
        // The stub passes fixed null, empty, zero and false values for the stored record's other
        // fields, where the host's events copy the event's own values, such as its priority and
        // alert flag.
        final Map<String, String> fieldValues = new HashMap<>();
        fields.forEach((name, value) -> fieldValues.put(name, value.value()));
        return new EventDto(id, eventDefinitionType, eventDefinitionId, java.util.Optional.ofNullable(originContext),
                eventTimestamp, null, java.util.Optional.empty(), java.util.Optional.empty(), Set.copyOf(streams),
                Set.copyOf(sourceStreams), message, null, java.util.List.of(), null, 0, false, fieldValues, groupByFields,
                java.util.Optional.ofNullable(replayInfo), new HashMap<>(scores), Set.copyOf(associatedAssets));
    }

    public EventReplayInfo getReplayInfo() {
        return replayInfo;
    }

    public void setReplayInfo(EventReplayInfo replayInfo) {
        this.replayInfo = replayInfo;
    }
}
