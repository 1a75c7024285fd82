// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** A document that can be written to an index. */
public interface Indexable {
    String getId();

    /** The time the document is filed under, if it has one. */
    default org.joda.time.DateTime getTimestamp() {
        return null;
    }

    default String getMessageId() {
        return getId();
    }

    default org.joda.time.DateTime getReceiveTime() {
        return getTimestamp();
    }

    /** The fields written to the index. */
    default java.util.Map<String, Object> toElasticSearchObject(com.fasterxml.jackson.databind.ObjectMapper objectMapper,
                                                                com.codahale.metrics.Meter invalidTimestampMeter) {
        return objectMapper.convertValue(this, new com.fasterxml.jackson.core.type.TypeReference<java.util.Map<String, Object>>() {});
    }
}
