// Stand-in for the host server's stream destination filters: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams.filters;

/** Checked by the host before a destination filter rule is created; throws to refuse it. */
public interface DestinationFilterCreationValidator {
    void validate(StreamDestinationFilterRuleDTO dto) throws IllegalStateException;
}
