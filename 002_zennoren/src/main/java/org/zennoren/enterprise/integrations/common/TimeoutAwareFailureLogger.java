/*
 * Decides whether an API request failure marks an input as failing at once, or only after timeouts
 * persist past a grace period. accept treats any failure whose cause chain is a timeout exception,
 * or whose message mentions a timeout, as a timeout. Such failures are logged as warnings, counted
 * on the meter and tracked as a sequence starting at the first one. A non-timeout failure clears
 * that sequence and reports failing immediately. The sequence start and the reported flag are
 * shared between accept and reset.
 */
package org.zennoren.enterprise.integrations.common;

import com.codahale.metrics.Meter;
import com.google.common.annotations.VisibleForTesting;

import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;

public class TimeoutAwareFailureLogger implements BiConsumer<String, Throwable> {
    private final InputFailureRecorder failureRecorder;
    private final Logger logger;
    private final Duration gracePeriod;
    private final Class<?> failingClass;
    private final Meter timeoutMeter;
    private final String inputName;

    /**
     * Null means no timeout sequence is in progress.
     */
    private DateTime timeoutSequenceStart;
    /**
     * Ensures the grace-period failure is reported only once per timeout sequence.
     */
    private boolean failureReported;

    public TimeoutAwareFailureLogger(final InputFailureRecorder failureRecorder,
                                     final Logger logger,
                                     final Duration gracePeriod,
                                     final Class<?> failingClass,
                                     final Meter timeoutMeter,
                                     final String inputName) {
        this.failureRecorder = failureRecorder;
        this.logger = logger;
        this.gracePeriod = gracePeriod;
        this.failingClass = failingClass;
        this.timeoutMeter = timeoutMeter;
        this.inputName = inputName;
    }

    @Override
    public synchronized void accept(String message, Throwable cause) {
        if (isTimeoutException(cause)) {
            handleTimeout(message, cause);
        } else {
            // A non-timeout error ends any timeout sequence, so a later timeout starts a fresh
            // grace period.
            reset();
            final String safeMessage = message == null ? inputName + " API request failed" : message;
            failureRecorder.setFailing(failingClass, safeMessage);
        }
    }

    @VisibleForTesting
    public Duration gracePeriod() {
        return gracePeriod;
    }

    /**
     * Callers can invoke this, for example after a successful request, to end the current timeout
     * sequence. It logs only when there was state to clear.
     */
    public void reset() {
        if (timeoutSequenceStart != null || failureReported) {
            logger.debug("[{}] Resetting timeout failure tracker (previous sequence started at [{}], failure reported: [{}]).",
                    inputName,
                    timeoutSequenceStart,
                    failureReported);
        }
        this.timeoutSequenceStart = null;
        this.failureReported = false;
    }

    private boolean isTimeoutException(Throwable throwable) {
        // Walks the whole cause chain, so a timeout wrapped inside other exceptions still counts.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SocketTimeoutException || current instanceof TimeoutException) {
                return true;
            }
            final String msg = current.getMessage();
            if (msg != null) {
                final String lowerMessage = msg.toLowerCase(Locale.ENGLISH);
                // Text matching covers libraries that signal timeouts with other exception types;
                // the English locale keeps the lowercase conversion locale-independent.
                if (lowerMessage.contains("timeout") || lowerMessage.contains("timed out")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleTimeout(String message, Throwable cause) {
        final String safeMessage = message == null ? inputName + " API request timed out" : message;
        if (cause != null) {
            logger.warn(safeMessage, cause);
        } else {
            logger.warn(safeMessage);
        }

        timeoutMeter.mark();

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // The first timeout only records its start time and returns, so a single timeout never
        // marks the input failing.
        if (timeoutSequenceStart == null) {
            timeoutSequenceStart = now;
            failureReported = false;
            logger.debug("[{}] First timeout in a new sequence at [{}]; grace period is [{}] minutes before input is marked FAILING.",
                    inputName,
                    now,
                    gracePeriod.getStandardMinutes());
            return;
        }

        final long elapsedMillis = now.getMillis() - timeoutSequenceStart.getMillis();
        logger.debug("[{}] Continuing timeout sequence: [{}] ms elapsed since sequence started at [{}] (grace period [{}] ms, failure reported: [{}]).",
                inputName,
                elapsedMillis,
                timeoutSequenceStart,
                gracePeriod.getMillis(),
                failureReported);
        // With a 5-minute grace period and a first timeout at 10:00, a timeout at 10:04 only logs,
        // while one at 10:06 marks the input failing. Timeouts after that keep being logged and
        // metered but are not reported again until reset. isAfter is strict, so a timeout at
        // exactly 10:05 does not yet fail.
        if (!failureReported && now.isAfter(timeoutSequenceStart.plus(gracePeriod))) {
            failureReported = true;
            final String gracePeriodMessage =
                    StringUtils.f("%s (timeouts persisted for more than %d minutes)",
                            safeMessage,
                            gracePeriod.getStandardMinutes());
            failureRecorder.setFailing(failingClass, gracePeriodMessage);
        }
    }
}
