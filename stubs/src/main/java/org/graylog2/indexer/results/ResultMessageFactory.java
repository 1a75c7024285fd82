// Stand-in for the host server's search results: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.results;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Map;

/** Builds a result message from a document as the search server returns it. */
public class ResultMessageFactory {
    public ResultMessage parseFromSource(String id, String index, Map<String, Object> source) {
        final Object timestamp = source.get(Message.FIELD_TIMESTAMP);
        final Message message = new Message((String) source.get(Message.FIELD_MESSAGE), (String) source.get(Message.FIELD_SOURCE),
                timestamp instanceof DateTime dt ? dt : DateTime.now(DateTimeZone.UTC));
        message.addFields(source);
        message.addField(Message.FIELD_ID, id);
        return new ResultMessage(index, message);
    }
}
