// Stand-in for the host server's events search: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import java.time.ZonedDateTime;
import java.util.List;

/** Numbers of events and of alerts over time. */
public record EventsHistogramResult(EventsBuckets buckets) {
    public record EventsBuckets(List<Bucket> events, List<Bucket> alerts) {
    }

    public record Bucket(ZonedDateTime startDate, long count) {
    }
}
