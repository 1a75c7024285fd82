// Stand-in for the host server's search results: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.results;

import org.graylog2.plugin.Message;

/** A message found by a search, and the index it was found in. */
public class ResultMessage {
    private final String index;
    private final Message message;

    public ResultMessage(String index, Message message) {
        this.index = index;
        this.message = message;
    }

    public String getIndex() {
        return index;
    }

    public Message getMessage() {
        return message;
    }
}
