// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import java.util.Optional;

/**
 * Where an event came from, as a URN string on the event: "urn:zennoren:es:index:INDEX:event:ID" for
 * a document of an events index.
 */
public final class EventOriginContext {
    private static final String ES_EVENT = "urn:zennoren:es:index:";
    private static final String EVENT_PART = ":event:";

    private EventOriginContext() {
    }

    public static String elasticsearchEvent(String indexName, String eventId) {
        if (indexName == null || indexName.isBlank() || eventId == null || eventId.isBlank()) {
            throw new IllegalArgumentException("indexName and eventId must not be blank");
        }
        return ES_EVENT + indexName + EVENT_PART + eventId;
    }

    /** The index and document id of an events index context; empty for any other or a malformed one. */
    public static Optional<ESEventOriginContext> parseESContext(String urn) {
        if (urn == null || !urn.startsWith(ES_EVENT)) {
            return Optional.empty();
        }
        final String rest = urn.substring(ES_EVENT.length());
        final int at = rest.lastIndexOf(EVENT_PART);
        if (at <= 0 || at + EVENT_PART.length() >= rest.length()) {
            return Optional.empty();
        }
        return Optional.of(new ESEventOriginContext(rest.substring(0, at), rest.substring(at + EVENT_PART.length())));
    }

    public record ESEventOriginContext(String indexName, String messageId) {
    }
}
