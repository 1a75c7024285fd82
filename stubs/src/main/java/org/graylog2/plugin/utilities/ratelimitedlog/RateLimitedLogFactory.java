// Stand-in for the host server's rate-limited logging: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.utilities.ratelimitedlog;

import com.swrve.ratelimitedlogger.RateLimitedLog;
import org.slf4j.LoggerFactory;

import java.time.Duration;

/** Loggers that write each message pattern at most a few times per period. */
public final class RateLimitedLogFactory {
    private static final int DEFAULT_MAX_RATE = 5;
    private static final int QUIET_MAX_RATE = 1;
    private static final Duration DEFAULT_PERIOD = Duration.ofSeconds(10);
    private static final Duration QUIET_PERIOD = Duration.ofMinutes(1);

    private RateLimitedLogFactory() {
    }

    /** At most 5 times every 10 seconds. */
    public static RateLimitedLog createDefaultRateLimitedLog(Class<?> clazz) {
        return RateLimitedLog.withRateLimit(LoggerFactory.getLogger(clazz)).maxRate(DEFAULT_MAX_RATE).every(DEFAULT_PERIOD).build();
    }

    /** At most once a minute. */
    public static RateLimitedLog createQuietDefaultRateLimitedLog(Class<?> clazz) {
        return RateLimitedLog.withRateLimit(LoggerFactory.getLogger(clazz)).maxRate(QUIET_MAX_RATE).every(QUIET_PERIOD).build();
    }
}
