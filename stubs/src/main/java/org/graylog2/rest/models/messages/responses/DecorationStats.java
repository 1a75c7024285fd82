// Stand-in for the host server's message decoration stats: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.messages.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** How a message's fields changed: fields added (with their values), fields changed (with the old values), fields removed. */
public record DecorationStats(@JsonProperty("added_fields") Map<String, Object> addedFields,
                              @JsonProperty("changed_fields") Map<String, Object> changedFields,
                              @JsonProperty("removed_fields") Set<String> removedFields) {
    public static DecorationStats create(Map<String, Object> originalMessage, Map<String, Object> decoratedMessage) {
        final Map<String, Object> added = new HashMap<>();
        final Map<String, Object> changed = new HashMap<>();
        decoratedMessage.forEach((key, value) -> {
            if (!originalMessage.containsKey(key)) {
                added.put(key, value);
            } else if (!Objects.equals(originalMessage.get(key), value)) {
                changed.put(key, originalMessage.get(key));
            }
        });
        final Set<String> removed = originalMessage.keySet().stream()
                .filter(key -> !decoratedMessage.containsKey(key))
                .collect(Collectors.toSet());
        return new DecorationStats(added, changed, removed);
    }
}
