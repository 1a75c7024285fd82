/*
 * Fetches Microsoft Defender alerts created at or after a given time. Both the alert request and
 * the token request run inside Guava-retrying retryers. fetchContent hands doCall a supplier that
 * calls accessToken() each time it runs, so every attempt rechecks token expiry before sending.
 * The token and its expiry are mutable fields shared by all calls on one instance. When an attempt
 * fails for good, the input is marked failing and a RuntimeException is thrown; a successful
 * request marks the input running.
 */
package org.zennoren.enterprise.integrations.microsoftdefender.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.collect.ImmutableSet;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.zennoren.enterprise.integrations.services.UnretryableException;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

import static org.graylog2.shared.utilities.ExceptionUtils.getRootCauseMessage;
import static org.graylog2.shared.utilities.StringUtils.f;

public class DefenderClient {

    private static final Logger LOG = LoggerFactory.getLogger(DefenderClient.class);

    // member variables
    private final ConfidentialClientApplication cca;
    private final RawDefenderManagementApi rawRestApi;
    private final Set<String> authScope;

    // mutable
    private String currentAccessToken;
    /**
     * Compared against the current UTC time on each accessToken() call, with no margin before the
     * real expiry.
     */
    private Date tokenExpiration;

    /**
     * Waits between attempts follow the Fibonacci sequence and are capped at one minute; both
     * retryers share this strategy.
     */
    public static final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(1, TimeUnit.MINUTES);
    /**
     * Chooses between unlimited attempts and a single attempt; see getStopStrategy.
     */
    private final boolean enableRetries;

    private final InputFailureRecorder inputFailureRecorder;

    DefenderClient(ConfidentialClientApplication cca, RawDefenderManagementApi rawRestApi, String authScope, boolean enableRetries, InputFailureRecorder inputFailureRecorder) {
        this.cca = cca;
        // Setting the expiry one day in the past makes the first accessToken() call always request
        // a token.
        this.tokenExpiration = DateTime.now(DateTimeZone.UTC).minusDays(1).toDate();
        this.rawRestApi = rawRestApi;
        // MSAL takes scopes as a set, so the one scope is wrapped in a single-element set.
        this.authScope = ImmutableSet.of(authScope);
        this.enableRetries = enableRetries;
        this.inputFailureRecorder = inputFailureRecorder;
    }

    public JsonNode fetchContent(DateTime startTime) {
        // Builds the filter from startTime.toString(), the Joda ISO-8601 form, with literal '+'
        // characters as separators.
        final String filter = "alertCreationTime+ge+" + startTime.toString();
        final String expand = "evidence";
        // A supplier is used because a Retrofit Call can be executed only once. Each retry needs a
        // fresh Call, and also a fresh bearer header, which may carry a renewed token. A
        // RuntimeException thrown by accessToken() inside the supplier is not an
        // UnretryableException, so doCall's retryer retries it too.
        Supplier<Call<JsonNode>> call = () -> rawRestApi.fetchContent(accessToken(), filter, expand);
        final Response<JsonNode> response = doCall(call);
        return response.body();
    }

    /**
     * Returns "Bearer <token>" and refreshes the token only once it has expired. Only
     * TimeoutException, from the one-minute wait on MSAL, is retried: forever when retries are
     * enabled, otherwise not at all. Any other failure ends the retryer at once as an
     * ExecutionException.
     */
    private String accessToken() {

        try {
            return RetryerBuilder.<String>newBuilder()
                    .retryIfExceptionOfType(TimeoutException.class)
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                LOG.error("Microsoft Defender access token request threw exception [{}] on attempt [{}].",
                                        ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()),
                                        attempt.getAttemptNumber(),
                                        attempt.getExceptionCause());
                            }
                        }
                    })
                    .build()
                    .call(() -> {
                        // Check if the current token is expired. If so, request a new one.
                        if (tokenExpiration.before(DateTime.now(DateTimeZone.UTC).toDate())) {
                            LOG.debug("Microsoft Defender authorization token expired, obtaining new token.");

                            ClientCredentialParameters parameters = ClientCredentialParameters
                                    .builder(authScope)
                                    .build();

                            // Blocks for at most one minute; a TimeoutException here triggers the
                            // retry path.
                            IAuthenticationResult result = cca.acquireToken(parameters).get(1, TimeUnit.MINUTES);
                            LOG.debug("Microsoft Defender access token retrieved.");
                            // Expiry and token are updated together, after the result has arrived,
                            // so a failed request leaves the old values in place.
                            tokenExpiration = result.expiresOnDate();
                            currentAccessToken = result.accessToken();
                        }
                        return f("Bearer %s", currentAccessToken);
                    });

        } catch (ExecutionException | RetryException e) {
            // Before giving up, the failure is recorded on the input, so the input shows as
            // failing.
            inputFailureRecorder.setFailing(this.getClass(),
                    "Exception Occurred while fetching access token in Defender ",
                    e);
            throw new RuntimeException("Failed to retrieve Microsoft Defender auth token. Permanently giving up. Error: " + getRootCauseMessage(e), e);
        }
    }

    /**
     * Runs the call and sorts unsuccessful responses by status code, which decides whether a retry
     * happens. For example, a 503 throws IOException and is retried with Fibonacci waits while
     * retries are enabled, whereas a 404 throws UnretryableException and fails on the first
     * attempt. Both retryer outcomes, a non-retryable error (ExecutionException) and a stop
     * (RetryException), lead to setFailing and a RuntimeException.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfException(exception -> !(exception instanceof UnretryableException))
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                LOG.error("Microsoft Defender API request threw exception [{}] on attempt [{}].",
                                        ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()),
                                        attempt.getAttemptNumber(),
                                        attempt.getExceptionCause());
                            }
                        }
                    })
                    .build()
                    .call(() -> {
                        final Response<T> response = callSupplier.get().execute();

                        if (!response.isSuccessful()) {
                            // try-with-resources closes the error body whichever exception is
                            // thrown next.
                            try (ResponseBody errorBody = response.errorBody()) {
                                final String error = ErrorUtil.getError(errorBody);
                                if (response.code() >= 500) {
                                    LOG.error("Server Error: [{}]", error);
                                    throw new IOException("Microsoft Defender call failed: " + response.code());
                                } else if (response.code() >= 400) {
                                    throw new UnretryableException(f("Client Error: [%d/%s]", response.code(), error));
                                } else if (response.code() >= 300) {
                                    LOG.error("Redirect");
                                    throw new UnretryableException(f("Unexpected redirect: [%d/%s]", response.code(), error));
                                } else {
                                    LOG.error("Unexpected Error: [{}]", error);
                                    throw new IOException("Microsoft Defender call unsuccessful: " + response.code());
                                }
                            }
                        }
                        // Clears any failing state recorded by an earlier request.
                        inputFailureRecorder.setRunning();
                        return response;
                    });
        } catch (ExecutionException | RetryException e) {
            inputFailureRecorder.setFailing(this.getClass(),
                    "Exception Occurred while listing Available records in Defender ",
                    e);
            throw new RuntimeException("Failed to execute Microsoft Defender API request. Permanently giving up. Error: " + getRootCauseMessage(e), e);
        }
    }

    /**
     * With retries disabled, a single failed attempt stops the retryer and raises RetryException.
     */
    StopStrategy getStopStrategy() {
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }

}
