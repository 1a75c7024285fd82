// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

/** Asked by the host before a stream is deleted; throws to keep the stream. */
public interface StreamDeletionGuard {
    void checkGuard(String streamId) throws StreamGuardException;
}
