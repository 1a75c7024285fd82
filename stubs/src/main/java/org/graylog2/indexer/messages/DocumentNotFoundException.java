// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

/** No document with the given id in the given index. */
public class DocumentNotFoundException extends Exception {
    private final String index;
    private final String messageId;

    public DocumentNotFoundException(String index, String messageId) {
        super("Message " + messageId + " not found in index " + index);
        this.index = index;
        this.messageId = messageId;
    }

    public String getIndex() {
        return index;
    }

    public String getMessageId() {
        return messageId;
    }
}
