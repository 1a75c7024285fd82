// Stand-in for the host server's filtered message outputs: the server that loads the plug-ins is not part of this project.
package org.graylog2.outputs.filter;

import java.util.List;

/** An output that gets every message with the destinations it is routed to (after the streams' destination filters). */
public interface FilteredMessageOutput {
    void writeFiltered(List<FilteredMessage> messages) throws Exception;
}
