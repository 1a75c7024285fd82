// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

/** Why a stream must not be deleted. */
public class StreamGuardException extends Exception {
    public StreamGuardException(String message) {
        super(message);
    }
}
