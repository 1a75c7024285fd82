// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.streams;

/** A stream that messages are routed into. */
public interface Stream {
    /** The id of the stream that holds the events of event definitions. */
    String DEFAULT_EVENTS_STREAM_ID = "000000000000000000000002";
    /** The id of the stream that holds the host's own system events. */
    String DEFAULT_SYSTEM_EVENTS_STREAM_ID = "000000000000000000000003";
    /** The streams that hold events: those of event definitions and the system events. */
    java.util.Set<String> DEFAULT_EVENT_STREAM_IDS = java.util.Set.of(DEFAULT_EVENTS_STREAM_ID, DEFAULT_SYSTEM_EVENTS_STREAM_ID);

    String getId();

    String getTitle();

    String getDescription();

    /** The entity scope that decides whether the stream may be changed or deleted. */
    String getScope();

    String getIndexSetId();

    org.graylog2.indexer.indexset.IndexSet getIndexSet();

    /** The categories of the stream; null when it has none. */
    default java.util.List<String> getCategories() {
        return null;
    }

    /** Whether a message must match all rules (AND) or one (OR). */
    enum MatchingType {
        AND, OR;

        public static final MatchingType DEFAULT = AND;
    }
}
