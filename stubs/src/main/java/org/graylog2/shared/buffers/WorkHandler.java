// Stand-in for the host server's buffer processing: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.buffers;

/** Handles the events of a ring buffer; each event is handled by one of the handlers of a pool. */
public interface WorkHandler<T> {
    void onEvent(T event) throws Exception;
}
