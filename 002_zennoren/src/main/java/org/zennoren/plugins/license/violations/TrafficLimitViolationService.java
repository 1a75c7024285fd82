/*
 * Reads and writes the traffic limit violation state and the notification settings as cluster
 * config entries keyed by their classes. Each call reads the stored value again, so no state is
 * held in the service. updateViolations replaces the stored state, keeping an acknowledgement only
 * when no day outside the previous list appears, and acknowledge() only flips the flag on the
 * state already stored.
 */
package org.zennoren.plugins.license.violations;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterConfigService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the traffic limit violation state and the notification settings in cluster config.
 */
@Singleton
public class TrafficLimitViolationService {
    private static final Logger LOG = LoggerFactory.getLogger(TrafficLimitViolationService.class);

    private final ClusterConfigService clusterConfigService;

    @Inject
    public TrafficLimitViolationService(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    public Optional<TrafficLimitViolationState> getViolationState() {
        // The cluster config returns null when nothing is stored, which becomes an empty Optional.
        return Optional.ofNullable(clusterConfigService.get(TrafficLimitViolationState.class));
    }

    /**
     * Records the current violation days. New days reset the acknowledgement; no days at all
     * remove the state.
     */
    public void updateViolations(List<DateTime> violations) {
        final Optional<TrafficLimitViolationState> previous = getViolationState();
        // An empty list clears the state, so a later violation counts as new and needs a fresh
        // acknowledgement.
        if (violations.isEmpty()) {
            if (previous.isPresent()) {
                clusterConfigService.remove(TrafficLimitViolationState.class);
            }
            return;
        }
        // New means no state yet, or at least one day missing from the stored list. Days compare
        // with Joda DateTime.equals, which also checks the chronology and zone. For example,
        // stored [d1, d2] with new [d2] is not new, while new [d2, d3] is.
        final boolean newViolations = previous
                .map(state -> !state.violations().containsAll(violations))
                .orElse(true);
        if (newViolations) {
            LOG.warn("Traffic limit violated on {} day(s)", violations.size());
        }
        // previous.get() is reached only when newViolations is false, which requires a stored
        // state. An acknowledged state stays acknowledged while the days only shrink or repeat.
        final boolean acknowledged = !newViolations && previous.get().acknowledged();
        clusterConfigService.write(new TrafficLimitViolationState(violations, acknowledged));
    }

    /**
     * Does nothing when there is no violation state.
     */
    public void acknowledge() {
        getViolationState().ifPresent(state ->
                clusterConfigService.write(new TrafficLimitViolationState(state.violations(), true)));
    }

    public TrafficLimitViolationSettings getSettings() {
        // With nothing stored, the default is an empty recipient list.
        return clusterConfigService.getOrDefault(TrafficLimitViolationSettings.class, TrafficLimitViolationSettings.defaults());
    }

    public void saveSettings(TrafficLimitViolationSettings settings) {
        clusterConfigService.write(settings);
    }
}
