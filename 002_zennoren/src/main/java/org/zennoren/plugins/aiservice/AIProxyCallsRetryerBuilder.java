/*
 * Builds guava-retrying Retryer instances for calls to the AI proxy. Each buildRetryer call makes
 * a new Retryer that repeats the call on an IOException or a 503 response, stops after a fixed
 * number of attempts, and pauses between attempts according to the configured wait strategy.
 */
package org.zennoren.plugins.aiservice;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

class AIProxyCallsRetryerBuilder {
    private final int numAttempts;
    private final WaitStrategy waitStrategy;

    /**
     * Defaults allow up to 5 attempts. Waits start at 1s and grow by 2s per further attempt,
     * giving 1s, 3s, 5s and 7s, so at most 16s of sleeping in total.
     */
    AIProxyCallsRetryerBuilder() {
        this.numAttempts = 5;
        this.waitStrategy = WaitStrategies.incrementingWait(1, TimeUnit.SECONDS, 2, TimeUnit.SECONDS);
    }

    AIProxyCallsRetryerBuilder(int numAttempts, WaitStrategy waitStrategy) {
        this.numAttempts = numAttempts;
        this.waitStrategy = waitStrategy;
    }

    Retryer<Response> buildRetryer() {
        return RetryerBuilder.<Response>newBuilder()
                // Allow retry on I/O errors such as read and connect timeouts
                .retryIfExceptionOfType(IOException.class)
                // Allow retry on 503 status code
                .retryIfResult(response -> response.code() == 503)
                // Limit amount of retries
                .withStopStrategy(StopStrategies.stopAfterAttempt(numAttempts))
                // Configure wait strategy between retries
                .withWaitStrategy(waitStrategy)
                .build();
    }
}
