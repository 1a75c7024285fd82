// Stand-in for the host server's views and search export: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.export;

import jakarta.ws.rs.ext.MessageBodyWriter;

import java.lang.reflect.Type;

/** Writes export chunks in one media type; the host's Jersey picks the writer by the requested type. */
public abstract class SimpleMessageChunkWriter implements MessageBodyWriter<SimpleMessageChunk> {
    protected boolean typesMatch(Class<?> type, Type genericType) {
        return SimpleMessageChunk.class.equals(type);
    }
}
