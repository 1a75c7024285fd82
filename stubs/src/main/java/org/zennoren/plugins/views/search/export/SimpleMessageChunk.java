// Stand-in for the host server's views and search export: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.export;

import java.util.LinkedHashSet;

/** One chunk of an export: the fields to write in their order, the chunk's messages and its place in the export. */
public record SimpleMessageChunk(LinkedHashSet<String> fieldsInOrder,
                                 LinkedHashSet<SimpleMessage> messages,
                                 boolean isFirstChunk,
                                 boolean isLastChunk) {
}
