/*
 * Measures one query's run time from construction, and lets long-running work poll whether a
 * configured timeout has passed.
 */
package org.zennoren.plugins.datalake.common.timeout;

import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTimer {

    private static final Logger LOG = LoggerFactory.getLogger(QueryTimer.class);

    public static final String QUERY_TIMEOUT_MSG = "Query took too long, timeout exceeded.";
    private final Duration timeout;
    private final Stopwatch stopwatch;

    public QueryTimer(Duration timeout){
        this.timeout = timeout;
        this.stopwatch = Stopwatch.createStarted();
    }

    public void checkIfTimeoutExceeded() throws QueryTimeoutException {
        // A null timeout turns the check off; the limit counts as exceeded only when elapsed time
        // is strictly greater.
        if(timeout != null && stopwatch.elapsed().compareTo(timeout) > 0){
            LOG.warn(QUERY_TIMEOUT_MSG);
            throw new QueryTimeoutException(QUERY_TIMEOUT_MSG);
        }
    }

    /**
     * Guava's Stopwatch.stop throws IllegalStateException if the stopwatch is already stopped, so
     * call this once; later timeout checks see the frozen time.
     */
    public long stopAndProvideExecutionTimeInMs(){
        return stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
    }
}
