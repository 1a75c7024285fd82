package org.zennoren.plugins.securityapp.events;

import java.util.Map;
import java.util.Set;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.search.EventsSearchParameters;

/**
 * Counts security events per MITRE category in the search server, one implementation per search
 * server version.
 */
public interface SecurityEventsTechniquesHistogramAdapter {
    /**
     * The number of events per MITRE category among the events of the given streams and indices
     * that match the filter and the search parameters.
     */
    Map<String, Long> techniquesHistogram(Set<String> indices, Set<String> streams, String filter,
                                          EventsSearchParameters parameters, Subject subject);
}
