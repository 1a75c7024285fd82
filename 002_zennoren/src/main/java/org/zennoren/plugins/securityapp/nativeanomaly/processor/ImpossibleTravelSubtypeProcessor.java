package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventReplayInfo;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.processor.EventStreamService;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.DistanceUnit;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ImpossibleTravelConfig;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessor.fieldValue;
import static org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessor.round;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Subtype processor for impossible travel detection.
 *
 * <p>Uses a three-phase approach: aggregation-based pre-screening in Phase 1 to identify candidate
 * users, a bounding box pre-check that skips Phase 3 when all in-window logins are geographically
 * close, and targeted scroll queries in Phase 3 that only fetch individual logins for candidate
 * users. Within-window pairs are evaluated sequentially (chained pattern), and users whose logins
 * fall within a bounding box smaller than the threshold are skipped entirely.
 */
public class ImpossibleTravelSubtypeProcessor implements NativeAnomalySubtypeProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ImpossibleTravelSubtypeProcessor.class);
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double MS_PER_HOUR = 3_600_000.0;
    private static final double MS_PER_MINUTE = 60_000.0;

    private final EventDefinition eventDefinition;
    private final SecurityLicenseChecker securityLicenseCheck;
    private final ImpossibleTravelAggregationService aggregationService;
    private final EventStreamService eventStreamService;

    @Inject
    public ImpossibleTravelSubtypeProcessor(@Assisted EventDefinition eventDefinition,
                                            SecurityLicenseChecker securityLicenseCheck,
                                            ImpossibleTravelAggregationService aggregationService,
                                            EventStreamService eventStreamService) {
        this.eventDefinition = eventDefinition;
        this.securityLicenseCheck = securityLicenseCheck;
        this.aggregationService = aggregationService;
        this.eventStreamService = eventStreamService;
    }

    @Override
    public List<EventWithContext> createEvents(EventFactory eventFactory,
                                               NativeAnomalyEventProcessorParameters parameters,
                                               NativeAnomalyEventProcessorConfig config) throws EventProcessorPreconditionException {

        // The license is checked before any query runs. Failing it is reported as a precondition
        // failure, not as an empty result.
        if (!securityLicenseCheck.isValid()) {
            final String msg = f("No valid Security license found - not executing anomaly detector <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        // The subtype config must be an ImpossibleTravelConfig, or the cast throws.
        final ImpossibleTravelConfig travelConfig = (ImpossibleTravelConfig) config.subtypeConfig();
        final DateTime windowFrom = parameters.timerange().getFrom();
        final DateTime windowTo = parameters.timerange().getTo();
        final String userField = travelConfig.userField();
        final double thresholdDistanceKm = travelConfig.distanceThresholdKm();
        final long timeThresholdMs = travelConfig.timeThresholdMs();
        final DistanceUnit distanceUnit = travelConfig.distanceUnit();

        LOG.debug("Running impossible travel detection for [{}] from {} to {} (threshold: {} {} in {} ms)",
                eventDefinition.title(), windowFrom, windowTo,
                round(travelConfig.distanceThreshold()), travelConfig.distanceUnit().value(), timeThresholdMs);

        // Phase 1: Aggregation on current window to get candidate users + source streams + coordinates
        ImpossibleTravelAggregationService.Phase1Result phase1;
        try {
            phase1 = aggregationService.queryCandidateUsersWithCoordinates(
                    config, travelConfig, userField, windowFrom, windowTo, eventDefinition);
        } catch (EventProcessorException e) {
            // The method only declares the precondition exception, so query failures are wrapped
            // as unchecked and end the run.
            throw new RuntimeException(
                    f("Failed to query candidate users for event definition [%s]", eventDefinition.id()), e);
        }

        // Without candidate users there is nothing to pair, so the later queries are not run.
        if (phase1.candidateUsers().isEmpty()) {
            LOG.debug("No login events with geo-coordinates found in current window for [{}]",
                    eventDefinition.title());
            return List.of();
        }

        LOG.debug("Found {} candidate users with logins in current window for [{}]",
                phase1.candidateUsers().size(), eventDefinition.title());

        // Query previous window for each candidate user (pivot on bare user results)
        final DateTime lookbackFrom = windowFrom.minus(travelConfig.lookbackMs());
        final java.util.Map<String, ImpossibleTravelAggregationService.LoginEvent> previousLogins;
        try {
            previousLogins = aggregationService.queryPreviousLogins(
                    config, travelConfig, userField,
                    lookbackFrom, windowFrom,
                    phase1.candidateUsers(), eventDefinition);
        } catch (EventProcessorException e) {
            throw new RuntimeException(
                    f("Failed to query previous logins for event definition [%s]", eventDefinition.id()), e);
        }

        LOG.debug("Found previous logins for {} of {} candidate users for [{}]",
                previousLogins.size(), phase1.candidateUsers().size(), eventDefinition.title());

        // Determine which users need Phase 3 (individual login fetch):
        // 1. Current window bounding box is large enough to contain a distant pair
        // 2. Cross-window check against previous login shows impossible travel
        final Set<String> phase3Users = determinePhase3Users(
                phase1, previousLogins, thresholdDistanceKm, timeThresholdMs, windowFrom);

        // Users not selected here are never fetched individually and cannot produce events in this
        // run.
        if (phase3Users.isEmpty()) {
            LOG.debug("No candidate users require Phase 3 scroll for [{}]", eventDefinition.title());
            return List.of();
        }

        LOG.debug("{} of {} candidate users require Phase 3 scroll for [{}]",
                phase3Users.size(), phase1.candidateUsers().size(), eventDefinition.title());

        // Phase 3: Scroll to fetch individual in-window logins for users that need it
        final java.util.Map<String, List<ImpossibleTravelAggregationService.LoginEvent>> inWindowLoginsByUser;
        try {
            inWindowLoginsByUser = aggregationService.queryCurrentWindowLogins(
                    config, travelConfig, userField, windowFrom, windowTo, phase3Users);
        } catch (EventProcessorException e) {
            throw new RuntimeException(
                    f("Failed to query current window logins for event definition [%s]", eventDefinition.id()), e);
        }

        // A user can be selected for Phase 3 and still be missing from this result. Such users
        // produce no events.
        if (inWindowLoginsByUser.isEmpty()) {
            return List.of();
        }

        // Build source streams from Phase 1 aggregation results
        final Set<String> sourceStreams = eventStreamService.buildEventSourceStreams(
                config.streams(), phase1.sourceStreams());

        // Evaluate impossible travel for each user
        final String configQuery = travelConfig.query();
        final List<EventWithContext> events = new ArrayList<>();
        // One timestamp is shared by every event created in this run.
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        for (var entry : inWindowLoginsByUser.entrySet()) {
            final String user = entry.getKey();
            final List<ImpossibleTravelAggregationService.LoginEvent> inWindowLogins = entry.getValue();
            final ImpossibleTravelAggregationService.LoginEvent previousLogin = previousLogins.get(user);

            // Bounding box check: if the bounding box (which includes the previous login if present)
            // diagonal is below the threshold, no pair can exceed it — skip entirely
            final List<ImpossibleTravelAggregationService.LoginEvent> allLogins = new ArrayList<>(inWindowLogins);
            if (previousLogin != null) {
                allLogins.add(previousLogin);
            }
            // The previous login is included so that a distant cross-window pair is not skipped
            // just because all in-window logins are close together.
            final double bboxDiagonalKm = computeBoundingBoxDiagonalKm(allLogins);
            // Strict "<" keeps the same boundary as exceedsThreshold, where a distance equal to
            // the threshold can still count. The diagonal is used as the upper bound for any pair
            // inside the box.
            if (bboxDiagonalKm < thresholdDistanceKm) {
                LOG.debug("User [{}] logins within {}/{} km bounding box, skipping for [{}]",
                        user, round(bboxDiagonalKm), round(thresholdDistanceKm), eventDefinition.title());
                continue;
            }

            // Cross-window: previous login to first in-window login
            if (previousLogin != null) {
                // Relies on each user's list being non-empty and ordered oldest first, since
                // getFirst throws on an empty list. Only the earliest in-window login is paired
                // with the previous one.
                evaluateLoginPair(eventFactory, config, configQuery, sourceStreams, events, now, userField, user,
                        previousLogin, inWindowLogins.getFirst(),
                        thresholdDistanceKm, timeThresholdMs, distanceUnit);
            }

            // Within-window: chained evaluation (adjacent pairs)
            evaluateWithinWindowPairs(eventFactory, config, configQuery, sourceStreams, events, now, userField, user,
                    inWindowLogins, thresholdDistanceKm, timeThresholdMs, distanceUnit);
        }


        return events;
    }

    /**
     * Determines which candidate users need Phase 3 individual login fetch based on:
     * 1. Large current-window bounding box (could contain a distant pair)
     * 2. Cross-window distant previous login (combined with possible current-window activity)
     */
    private Set<String> determinePhase3Users(
            ImpossibleTravelAggregationService.Phase1Result phase1,
            java.util.Map<String, ImpossibleTravelAggregationService.LoginEvent> previousLogins,
            double thresholdDistanceKm, long timeThresholdMs,
            DateTime windowFrom) {

        final Set<String> phase3Users = new HashSet<>();

        for (String user : phase1.candidateUsers()) {
            final List<ImpossibleTravelAggregationService.GeoCoordinates> coords =
                    phase1.coordinatesByUser().getOrDefault(user, List.of());

            // Uses only the aggregated Phase 1 coordinates, so a user with a wide spread is
            // fetched without checking the previous login.
            final double currentBbox = computeBoundingBoxDiagonalKmFromCoords(coords);
            // Uses ">=" for the same boundary as the later bounding box skip and exceedsThreshold.
            if (currentBbox >= thresholdDistanceKm) {
                LOG.debug("User [{}] has large current-window bbox ({} km), needs Phase 3",
                        user, round(currentBbox));
                phase3Users.add(user);
                continue;
            }

            final ImpossibleTravelAggregationService.LoginEvent previousLogin = previousLogins.get(user);
            // This only logs. The next check is false for this case, so the user is not added.
            if (previousLogin != null && coords.isEmpty()) {
                // User has previous login but no current-window coordinates from Phase 1 pivot
                // Can't do cross-window check without a current-window point, skip
                LOG.debug("User [{}] has previous login but no coordinates from Phase 1 pivot, skipping cross-window check",
                        user);
            }
            if (previousLogin != null && !coords.isEmpty()) {
                // Every Phase 1 coordinate is compared and the largest distance is used, since their
                // order need not match login order. The current-window box for this user is already
                // below the threshold at this point.
                double distance = 0.0;
                for (var currentCoord : coords) {
                    distance = Math.max(distance, haversineDistanceKm(
                            previousLogin.coordinates().lat(), previousLogin.coordinates().lon(),
                            currentCoord.lat(), currentCoord.lon()));
                }
                // In-window logins are expected at or after windowFrom, so this is the shortest
                // possible gap to any of them. The shortest gap gives the highest speed, so if
                // even this does not exceed the threshold, no in-window login can.
                final long minTimeDeltaMs = windowFrom.getMillis() - previousLogin.timestamp().getMillis();
                // A previous login at or after windowFrom gives a gap of zero or less and is not
                // treated as a cross-window candidate here.
                if (minTimeDeltaMs > 0 && exceedsThreshold(distance, minTimeDeltaMs, thresholdDistanceKm, timeThresholdMs)) {
                    LOG.debug("User [{}] has distant previous login ({} km in {} ms), needs Phase 3",
                            user, round(distance), minTimeDeltaMs);
                    phase3Users.add(user);
                }
            }
        }

        return phase3Users;
    }

    /**
     * Computes the diagonal length of the bounding box containing all given logins' coordinates.
     * Returns 0 for fewer than 2 logins. This is a conservative check: if the diagonal of the
     * bounding box is less than the distance threshold, no pair of points within it can exceed the threshold.
     */
    static double computeBoundingBoxDiagonalKm(List<ImpossibleTravelAggregationService.LoginEvent> logins) {
        return computeBoundingBoxDiagonalKmFromCoords(
                logins.stream().map(ImpossibleTravelAggregationService.LoginEvent::coordinates).toList());
    }

    static double computeBoundingBoxDiagonalKmFromCoords(
            List<ImpossibleTravelAggregationService.GeoCoordinates> coords) {
        // Fewer than two points has no span. The 0 result falls below any positive threshold, so
        // such users are skipped.
        if (coords.size() < 2) {
            return 0.0;
        }
        // The lower start is -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
        // positive double and would break the bounds for negative latitudes and longitudes.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (var coord : coords) {
            minLat = Math.min(minLat, coord.lat());
            maxLat = Math.max(maxLat, coord.lat());
            minLon = Math.min(minLon, coord.lon());
            maxLon = Math.max(maxLon, coord.lon());
        }
        return haversineDistanceKm(minLat, minLon, maxLat, maxLon);
    }

    /**
     * Evaluates all adjacent login pairs within the current window (chained evaluation).
     */
    void evaluateWithinWindowPairs(EventFactory eventFactory,
                                   NativeAnomalyEventProcessorConfig config, String configQuery,
                                   Set<String> sourceStreams, List<EventWithContext> events,
                                   DateTime now, String userField, String user,
                                   List<ImpossibleTravelAggregationService.LoginEvent> logins,
                                   double thresholdDistanceKm, long timeThresholdMs,
                                   DistanceUnit distanceUnit) {
        // Only adjacent logins are compared: for A, B, C the pairs are A-B and B-C, never A-C.
        // With zero or one login the loop does not run.
        for (int i = 0; i < logins.size() - 1; i++) {
            evaluateLoginPair(eventFactory, config, configQuery, sourceStreams, events, now, userField, user,
                    logins.get(i), logins.get(i + 1),
                    thresholdDistanceKm, timeThresholdMs, distanceUnit);
        }
    }

    /**
     * Evaluates a pair of consecutive logins for impossible travel. If the travel pattern
     * exceeds the threshold, creates and adds an event to the events list.
     */
    private void evaluateLoginPair(EventFactory eventFactory,
                                   NativeAnomalyEventProcessorConfig config, String configQuery,
                                   Set<String> sourceStreams, List<EventWithContext> events,
                                   DateTime now, String userField, String user,
                                   ImpossibleTravelAggregationService.LoginEvent previous,
                                   ImpossibleTravelAggregationService.LoginEvent current,
                                   double thresholdDistanceKm, long timeThresholdMs,
                                   DistanceUnit distanceUnit) {
        final double distanceKm = haversineDistanceKm(
                previous.coordinates().lat(), previous.coordinates().lon(),
                current.coordinates().lat(), current.coordinates().lon());
        final long timeDeltaMs = current.timestamp().getMillis() - previous.timestamp().getMillis();

        // A pair with equal timestamps, or out of order, yields no event and also avoids a
        // division by a zero or negative duration below.
        if (timeDeltaMs <= 0) {
            return;
        }

        if (!exceedsThreshold(distanceKm, timeDeltaMs, thresholdDistanceKm, timeThresholdMs)) {
            LOG.debug("User [{}] travel {} km in {} ms is within threshold for [{}]",
                    user, round(distanceKm), timeDeltaMs, eventDefinition.title());
            return;
        }

        // Speed is in the chosen unit per hour. With km as the unit, 1200 km in 90 minutes is 1200
        // / 1.5 = 800 km/h.
        final double timeDeltaHours = timeDeltaMs / MS_PER_HOUR;
        final double timeDeltaMinutes = timeDeltaMs / MS_PER_MINUTE;
        final double distance = distanceUnit.fromKm(distanceKm);
        final double velocity = distance / timeDeltaHours;

        final String unitLabel = distanceUnit.value();
        final String speedLabel = distanceUnit.speedUnit();
        final String message = f("Impossible travel detected for user '%s': %.1f %s in %.1f minutes (%.1f %s)",
                user, distance, unitLabel, timeDeltaMinutes, velocity, speedLabel);

        LOG.info(message);

        final Event event = eventFactory.createEvent(eventDefinition, now, message);
        // Every event carries all source streams collected in Phase 1, not only those of the two
        // logins.
        sourceStreams.forEach(event::addSourceStream);

        // User field
        event.setField(userField, fieldValue(user));

        // Travel velocity
        event.setField("travel_velocity", fieldValue(String.valueOf(round(velocity))));
        event.setField("travel_velocity_unit", fieldValue(speedLabel));

        // Travel distance
        event.setField("travel_distance", fieldValue(String.valueOf(round(distance))));
        event.setField("travel_distance_unit", fieldValue(unitLabel));

        // Travel time delta, always in minutes
        event.setField("travel_time_delta_minutes", fieldValue(String.valueOf(round(timeDeltaMinutes))));

        // Previous login details
        event.setField("previous_login_time", fieldValue(previous.timestamp().toString()));
        // A missing city or country is stored as an empty string, so the field is always present.
        event.setField("previous_login_city", fieldValue(previous.city() != null ? previous.city() : ""));
        event.setField("previous_login_country",
                fieldValue(previous.countryIso() != null ? previous.countryIso() : ""));
        event.setField("previous_login_location",
                fieldValue(previous.coordinates().lat() + "," + previous.coordinates().lon()));

        // Current login details
        event.setField("current_login_time", fieldValue(current.timestamp().toString()));
        event.setField("current_login_city", fieldValue(current.city() != null ? current.city() : ""));
        event.setField("current_login_country",
                fieldValue(current.countryIso() != null ? current.countryIso() : ""));
        event.setField("current_login_location",
                fieldValue(current.coordinates().lat() + "," + current.coordinates().lon()));

        // Grouping by the user field keeps events for different users apart.
        event.setGroupByFields(Map.of(userField, user));

        // The range spans exactly the two logins. One millisecond is added to the end so the
        // current login's own timestamp stays inside the range even if the end bound is exclusive.
        event.setReplayInfo(EventReplayInfo.builder()
                .timerangeStart(previous.timestamp())
                .timerangeEnd(current.timestamp().plusMillis(1))
                .query(configQuery != null ? configQuery.trim() : "")
                .streams(new HashSet<>(sourceStreams))
                .filters(config.filters())
                .build());

        events.add(EventWithContext.create(event));
    }

    /**
     * Determines whether travel between two login events exceeds the configured threshold.
     *
     * @param distanceKm           distance between the two positions in km
     * @param timeDeltaMs          time difference between the two events in milliseconds (must be > 0)
     * @param thresholdDistanceKm  maximum allowed travel distance in km
     * @param timeThresholdMs      time window in which travel must occur, in milliseconds
     * @return true if the travel pattern is impossible given the thresholds
     */
    static boolean exceedsThreshold(double distanceKm, long timeDeltaMs,
                                    double thresholdDistanceKm, long timeThresholdMs) {
        if (distanceKm < thresholdDistanceKm) {
            return false;
        }
        // Compares the two speeds by cross-multiplying rather than dividing. With a 500 km / 1 h
        // threshold, 800 km in 2 h gives 800 × 3,600,000 < 500 × 7,200,000, so no event, while 800
        // km in 1.5 h gives 2.88e9 > 2.7e9, so an event. A distance below the threshold never
        // counts, however short the time.
        if (timeDeltaMs <= timeThresholdMs) {
            return true;
        }
        // Compare velocities by cross-multiplication instead of division
        return distanceKm * timeThresholdMs > thresholdDistanceKm * timeDeltaMs;
    }

    /**
     * Haversine formula for distance between two geographic coordinates.
     *
     * @return distance in kilometers
     */
    static double haversineDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance on a sphere of radius 6371 km. One degree of latitude is about
        // 6371 × π / 180 ≈ 111.2 km.
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form stays stable when a is close to 0 or 1.
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_KM * c;
    }

    /**
     * Assisted factory: the event definition is passed per call, and the other constructor
     * arguments are injected.
     */
    public interface Factory extends NativeAnomalySubtypeProcessor.Factory<ImpossibleTravelSubtypeProcessor> {
        @Override
        ImpossibleTravelSubtypeProcessor create(EventDefinition eventDefinition);
    }
}
