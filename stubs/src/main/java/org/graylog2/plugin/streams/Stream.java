// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.streams;

/** A stream that messages are routed into. */
public interface Stream {
    /** The id of the stream that holds the events of event definitions. */
    String DEFAULT_EVENTS_STREAM_ID = "000000000000000000000002";

    String getId();

    String getTitle();

    String getDescription();

    /** The entity scope that decides whether the stream may be changed or deleted. */
    String getScope();

    String getIndexSetId();

    org.graylog2.indexer.indexset.IndexSet getIndexSet();

    /** Whether a message must match all rules (AND) or one (OR). */
    enum MatchingType {
        AND, OR;

        public static final MatchingType DEFAULT = AND;
    }
}
