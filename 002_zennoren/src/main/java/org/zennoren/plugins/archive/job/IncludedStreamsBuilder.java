package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.streams.StreamService;

public class IncludedStreamsBuilder {
    public static final String LEGACY_DEFAULT_STREAM = "default";
    private final StreamService streamService;

    @Inject
    public IncludedStreamsBuilder(StreamService streamService) {
        this.streamService = streamService;
    }

    /**
     * Convenience function to translate an exclude filter into an include filter.
     * <p>
     * If no exclude stream IDs are given, we're returning an empty optional to prevent
     * an unnecessary index restriction.
     *
     * @param excludedStreams the IDs of the streams to exclude
     * @return the IDs of all other streams, or an empty optional if nothing is excluded
     */
    public Optional<Set<String>> fromExcludedStreams(Set<String> excludedStreams) {

        // An empty Optional means no stream restriction, which differs from an empty include set.
        if (excludedStreams.isEmpty())
            return Optional.empty();

        // try-with-resources closes the stream returned by streamAllIds.
        try (Stream<String> allStreamIds = streamService.streamAllIds()) {
            final Set<String> includedStreamIds = allStreamIds
                    .filter(streamId -> !excludedStreams.contains(streamId))
                    .collect(Collectors.toSet());

            // Excluding every stream yields a present but empty set. The result is an immutable
            // snapshot, so streams created later are not included.
            return Optional.of(ImmutableSet.copyOf(includedStreamIds));
        }
    }
}
