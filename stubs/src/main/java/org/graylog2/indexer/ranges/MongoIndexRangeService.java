// Stand-in for the host server's index ranges: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.ranges;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/** The time range of the messages in each index, by index name; the host keeps it in memory. */
@Singleton
public class MongoIndexRangeService {
    public record Range(DateTime begin, DateTime end) {
    }

    private final Map<String, Range> ranges = new ConcurrentHashMap<>();

    public void save(String index, Range range) {
        ranges.put(index, range);
    }

    public Optional<Range> get(String index) {
        return Optional.ofNullable(ranges.get(index));
    }

    /** Moves the range of one index to another name, e.g. when an index is replaced by its copy. */
    public void renameIndex(String from, String to) {
        final Range range = ranges.remove(from);
        if (range != null) {
            ranges.put(to, range);
        }
    }
}
