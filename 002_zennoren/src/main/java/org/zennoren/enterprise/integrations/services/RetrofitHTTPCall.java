/*
 * Runs a Retrofit call with optional endless retries, reports each failed attempt to a handler,
 * and turns 5xx and other unexpected non-success codes into exceptions that trigger a retry.
 * doCall adapts an InputFailureRecorder into the handler that doCallWithHandler expects, and the
 * guava-retrying Retryer then drives the attempts. Each attempt builds a new Call from the
 * supplier, executes it and classifies the status code. Client errors and redirects are logged and
 * returned unchanged, leaving the caller to check isSuccessful.
 */
package org.zennoren.enterprise.integrations.services;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class RetrofitHTTPCall {

    private static final Logger LOG = LoggerFactory.getLogger(RetrofitHTTPCall.class);

    public static <T> Response<T> doCall(Supplier<Call<T>> callSupplier, boolean enableRetires, InputFailureRecorder failureRecorder, String inputName) {
        return doCallWithHandler(callSupplier, enableRetires, (msg, t) -> failureRecorder.setFailing(RetrofitHTTPCall.class, msg, t), inputName);
    }
    /**
     * With retries disabled, one failed attempt ends the call: the handler still hears about it,
     * then a RuntimeException is thrown. With retries enabled it never gives up, so a server that
     * keeps returning 5xx keeps the calling thread retrying indefinitely.
     */
    public static <T> Response<T> doCallWithHandler(Supplier<Call<T>> callSupplier, boolean enableRetires, BiConsumer<String, Throwable> failureHandler, String inputName) {
        // Waits follow the Fibonacci series in milliseconds (1, 1, 2, 3, 5 and so on), and the one
        // minute is the ceiling, not the step.
        WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(1, TimeUnit.MINUTES);
        try {

            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfException()
                    .withStopStrategy(getStopStrategy(enableRetires))
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                failureHandler.accept(StringUtils.f("[%s] API request threw exception [%s] on attempt [%d].", inputName, ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()), attempt.getAttemptNumber()), attempt.getExceptionCause());
                            }
                        }
                    })
                    .build()
                    .call(() -> {
                        // A Retrofit Call can execute only once, so the supplier must hand out a
                        // fresh Call for each attempt.
                        Response<T> response = callSupplier.get().execute();

                        if (!response.isSuccessful()) {
                            // Example: 503 throws and is retried; 404 is logged and returned; a
                            // 1xx code falls to the last branch and is retried.
                            if (response.code() >= 500) {
                                LOG.warn("Server Error: [{}]", response.code());
                                throw new IOException("API call failed: " + response.code()); // Retry on server errors (5xx)
                            } else if (response.code() >= 400) {
                                LOG.warn("Client Error: [{}]", response.code());
                            } else if (response.code() >= 300) {
                                LOG.warn("Redirect");
                            } else {
                                LOG.warn("Unexpected Error: [{}]", response.code());
                                throw new IOException(StringUtils.f("[%s] API call unsuccessful: [%d]", inputName, response.code())); // Retry on other unexpected responses
                            }
                        }
                        return response;
                    });
        } catch (RetryException | ExecutionException e) {
            throw new RuntimeException(StringUtils.f("Failed to execute the [%s] API request. Permanently giving up. Error: %s", inputName, ExceptionUtils.getRootCauseMessage(e)), e); // Propagate once the retryer gives up
        }
    }

    static StopStrategy getStopStrategy(boolean enableRetries) {
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }
}
