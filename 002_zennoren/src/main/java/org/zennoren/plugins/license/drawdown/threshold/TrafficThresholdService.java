/*
 * Tracks license traffic drawdown against warning thresholds of 5, 10, 20 and 30 percent
 * remaining, plus limit exhaustion and expiry. It keeps one TrafficThresholdState in cluster
 * configuration that records the last reported threshold and whether its mail went out.
 * triggerNotifications clears the state while more than 30% remains; otherwise it runs
 * checkThreshold and then checkExceeded. Each of these rereads the stored state, may replace it,
 * emits audit and activity messages, and mails the recipients from the violation settings.
 * notifyExpiration does the same for expiry. emailSent becomes true only after a send succeeds or
 * when there are no recipients, so a failed mail is retried on the next call.
 */
package org.zennoren.plugins.license.drawdown.threshold;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TrafficThresholdService {
    private static final Logger LOG = LoggerFactory.getLogger(TrafficThresholdService.class);
    /**
     * Must stay ascending: passedThreshold takes the first match as the lowest, and the largest
     * value, 30, is the cutoff in triggerNotifications.
     */
    private static final List<Integer> TRAFFIC_THRESHOLDS = List.of(5, 10, 20, 30);
    private final ClusterConfigService clusterConfigService;
    private final TrafficThresholdEmailSender emailSender;
    private final TrafficLimitViolationService trafficLimitViolationService;
    private final ActivityWriter activityWriter;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;

    @Inject
    public TrafficThresholdService(ClusterConfigService clusterConfigService,
                                   TrafficThresholdEmailSender emailSender,
                                   TrafficLimitViolationService trafficLimitViolationService,
                                   ActivityWriter activityWriter,
                                   AuditEventSender auditEventSender,
                                   NodeId nodeId) {
        this.clusterConfigService = clusterConfigService;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.emailSender = emailSender;
        this.trafficLimitViolationService = trafficLimitViolationService;
        this.activityWriter = activityWriter;
    }

    /**
     * Compare passed threshold and previous state, notify and save state (if the email sending succeeded).
     */
    public void triggerNotifications(final LicenseMetricsResponse metrics) {
        // Example: 45% remaining exceeds 30, so the state is deleted and a later drop starts from
        // a clean slate; a null percentRemaining skips this step and is handled in the checks
        // below.
        if (metrics.percentRemaining() != null && metrics.percentRemaining().intValue() > TRAFFIC_THRESHOLDS.stream().max(Integer::compareTo).get()) {
            deleteState();
            return;
        }
        checkThreshold(metrics);
        checkExceeded(metrics);
    }

    private void checkThreshold(LicenseMetricsResponse metrics) {
        // check if percentRemaining has passed any of the thresholds

        final Optional<TrafficThresholdState> optPreviousState = getState();
        int lastThreshold = optPreviousState
                .map(TrafficThresholdState::mostRecentThreshold)
                .orElse(100);  // If there is no state stored, consider the previous threshold to be 100%

        // A null percentRemaining counts as 0; with a last threshold of 100 that yields threshold
        // 5.
        var newThreshold = passedThreshold(lastThreshold, metrics.percentRemaining() == null ? 0 : metrics.percentRemaining().intValue());
        LOG.debug("last: {}   new: {}", lastThreshold, newThreshold.orElse(-1));
        // A newly passed threshold replaces the state with exceeded, acknowledged and emailSent
        // cleared, so the mail for it goes out just below.
        if (newThreshold.isPresent()) {
            setState(TrafficThresholdState.builder()
                    .exceeded(false)
                    .mostRecentThreshold(newThreshold.get())
                    .acknowledged(false) // new threshold, resets all
                    .emailSent(false)
                    .build());
            ImmutableMap<String, Object> auditContext = ImmutableMap.of("threshold", newThreshold.get());
            auditEventSender.success(AuditActor.system(nodeId), "license:traffic_threshold:detected", ImmutableMap.of("threshold", auditContext));
            logAndSystemMsg(StringUtils.f("Exceeded %d%% threshold", newThreshold.get()));
        }
        // Runs even without a new threshold; it sends only while the stored emailSent is false, so
        // it retries a failed mail rather than repeating a sent one.
        sendThresholdEmail(metrics);
    }

    private void checkExceeded(LicenseMetricsResponse metrics) {
        Optional<TrafficThresholdState> optPreviousState = getState();
        if (optPreviousState.isPresent()) {
            var state = optPreviousState.get();
            // Covers an exceeded state from an earlier call whose mail failed.
            boolean emailNeeded = state.exceeded() && !state.emailSent();

            // Switches to exceeded only once: a null remaining value, or one at or below zero,
            // writes threshold 0 with exceeded set; a later positive value makes passedThreshold
            // treat the last threshold as 100.
            if (!state.exceeded() &&
                    (metrics.percentRemaining() == null || metrics.percentRemaining().intValue() <= 0)) {
                state = TrafficThresholdState.builder()
                        .exceeded(true) // new threshold, resets all
                        .mostRecentThreshold(0) // exceeded has the priority here
                        .emailSent(false)
                        .acknowledged(false)
                        .build();
                setState(state);
                emailNeeded = true;
                auditEventSender.success(AuditActor.system(nodeId), "license:traffic_threshold:exceeded");
                logAndSystemMsg("License traffic limit exceeded");
            }

            if (emailNeeded) {
                if (sendExceededEmail()) {
                    logAndSystemMsg("License limit exceeded - email sent");
                    auditEventSender.success(AuditActor.system(nodeId), "license:traffic_threshold:email_exceeded");
                    // toBuilder keeps exceeded and threshold 0 and only marks the mail as sent.
                    setState(state.toBuilder()
                            .emailSent(true)
                            .build());
                }
            }
        }
    }

    /**
     * Each message goes both to the system activity log and to the info log.
     */
    private void logAndSystemMsg(String msg) {
        activityWriter.write(new Activity(msg, TrafficThresholdService.class));
        LOG.info(msg);
    }


    /**
     * Three cases: an expired state whose mail was sent does nothing; a first expiry is logged,
     * audited and stored with emailSent false; an expired state whose mail failed skips straight
     * to resending.
     */
    public void notifyExpiration(String msg) {
        final Optional<TrafficThresholdState> optState = getState();
        // if we have a state and was expiration email already sent, we have nothing to do
        if (optState.isPresent() && optState.get().expired() && optState.get().emailSent()) {
            return;
        }
        // First time state, override it and save the expiration
        if (optState.isEmpty() || !optState.get().expired()) {
            LOG.warn(msg);
            auditEventSender.success(AuditActor.system(nodeId), "license:license:expired");
            setState(TrafficThresholdState.builder()
                    .expired(true)
                    .emailSent(false)
                    .build()
            );
        }
        // On success the state is rewritten with expired and emailSent set; on failure it stays
        // unsent and the next call retries.
        if (sendExpiredEmail()) {
            auditEventSender.success(AuditActor.system(nodeId), "license:license:email_expired");
            logAndSystemMsg("License expired - email sent");
            setState(TrafficThresholdState.builder()
                    .expired(true)
                    .emailSent(true)
                    .build());
        }
    }

    /**
     * Does nothing when no state is stored; otherwise only acknowledged changes.
     */
    public void acknowledge() {
        getState().ifPresent(state -> {
            setState(state.toBuilder()
                    .acknowledged(true)
                    .build());
        });
    }

    /**
     * No recipients counts as sent, so the expired state gets emailSent and stops retrying.
     */
    private boolean sendExpiredEmail() {
        var recipients = trafficLimitViolationService.getSettings().emailRecipients();
        if (recipients.isEmpty()) {
            return true;
        }
        return emailSender.sendExpiredEmail(recipients);
    }

    private boolean sendExceededEmail() {
        var recipients = trafficLimitViolationService.getSettings().emailRecipients();
        if (recipients.isEmpty()) { // we do not want to not be able to exit from here when email is not configured
            return true;
        }
        return emailSender.sendExceededEmail(recipients);
    }

    /**
     * Audit and activity entries follow only a true result, which without recipients is returned
     * on every call.
     */
    private void sendThresholdEmail(LicenseMetricsResponse metrics) {
        if (sendThresholdNotifications(metrics)) {
            auditEventSender.success(AuditActor.system(nodeId), "license:traffic_threshold:email");

            logAndSystemMsg("License traffic threshold warning: email sent");
            getState().ifPresent(state -> setState(state.toBuilder().emailSent(true).build()));
        }
    }

    /**
     * False when no state is stored, the mail was already sent, or every send failed; true after a
     * successful send or when there are no recipients, in both cases after emailSent has already
     * been written.
     */
    private boolean sendThresholdNotifications(final LicenseMetricsResponse metrics) {
        final Optional<TrafficThresholdState> optionalState = getState();
        if (optionalState.isEmpty()) {
            LOG.info("Unexpected missing threshold state");
            return false;
        }
        var state = optionalState.get();
        final List<String> recipients = trafficLimitViolationService.getSettings().emailRecipients();

        if (recipients.isEmpty()) {
            // without recipients, the notification counts as sent
            setState(optionalState.get().toBuilder().emailSent(true).build());
            return true;
        }

        if (!state.emailSent() && emailSender.sendNotifications(recipients, metrics)) {
            setState(optionalState.get().toBuilder().emailSent(true).build());
            return true;
        }
        return false;
    }

    /**
     * Checks if some of the thresholds was passed.
     *
     * @return the lowest threshold below the last one that the current value has reached
     */
    private Optional<Integer> passedThreshold(final int lastThreshold, final int currentValue) {
        // After an exceeded state (last threshold 0), if traffic is remaining again, all
        // thresholds become eligible. Example: last 100 and current 8 give 10; last 10 and current
        // 8 give none; last 10 and current 3 give 5.
        int effectiveLast = (lastThreshold == 0 && currentValue > 0) ? 100 : lastThreshold;
        return TRAFFIC_THRESHOLDS.stream()
                .filter(threshold -> threshold < effectiveLast)
                .filter(threshold -> threshold >= currentValue)
                .findFirst();
    }

    public Optional<TrafficThresholdState> getState() {
        // Absent when nothing is stored for TrafficThresholdState.
        return Optional.ofNullable(clusterConfigService.get(TrafficThresholdState.class));
    }

    private void setState(TrafficThresholdState state) {
        // Writes the whole state; callers use toBuilder to keep the fields they do not change.
        clusterConfigService.write(state);
    }

    public void deleteState() {
        // Removes the stored state, after which getState is empty and thresholds restart from 100.
        clusterConfigService.remove(TrafficThresholdState.class);
    }
}
