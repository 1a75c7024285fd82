/*
 * Wraps the raw Retrofit API with OAuth token handling, retries and failure reporting for the
 * CrowdStrike datafeed. Every request goes through doCall, which rebuilds the Retrofit call from a
 * supplier on each attempt, retries any exception an attempt throws (including the IOException it
 * raises for 5xx responses) with a Fibonacci back-off, and returns all other responses to the
 * caller. Authenticated calls read the bearer token from the inner TokenManager inside their
 * supplier, so an expired token is renewed before each attempt. The datafeed read instead uses the
 * session token of a FeedResource. Failures that are not thrown are reported through the shared
 * InputFailureRecorder.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class CrowdStrikeClient {
    private static final Logger LOG = LoggerFactory.getLogger(CrowdStrikeClient.class);
    private final RawCrowdStrikeManagementApi rawRestApi;

    private final InputFailureRecorder failureRecorder;

    private final TokenManager tokenManager;
    /**
     * When false, doCall makes a single attempt and any exception ends the request; when true, it
     * retries without limit.
     */
    private final boolean enableRetries;

    /**
     * Configure a fibonacci wait time between retries that caps at 1 minute.
     */
    public static final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(
            1, TimeUnit.MINUTES);

    /**
     * Package-private: CrowdStrikeClientFactory.create builds instances and supplies the
     * Retrofit-backed API. The token manager starts without a token, so the first authenticated
     * call fetches one.
     */
    CrowdStrikeClient(
            final String clientId,
            final String clientSecret,
            final RawCrowdStrikeManagementApi rawRestApi,
            final boolean enableRetries,
            final InputFailureRecorder failureRecorder
    ) {
        this.failureRecorder = failureRecorder;

        this.tokenManager = new TokenManager(clientId, clientSecret);
        this.rawRestApi = rawRestApi;
        this.enableRetries = enableRetries;
    }

    /**
     * Turns the datafeed listing into FeedResource records. It returns null when the listing body
     * is null, which Retrofit gives for any non-2xx response that doCall passes back. It returns
     * an empty list and marks the input failing when the body has no resources field. Each element
     * is read for dataFeedURL, sessionToken.token, refreshActiveSessionURL and
     * refreshActiveSessionInterval, with the interval read as an int.
     */
    public List<FeedResource> fetchFeedResources(String appId) {
        final JsonNode response = fetchResource(appId);

        if (response == null) {
            LOG.error("Failed to retrieve feed resources from CrowdStrike.");
            return null;
        }

        final JsonNode resources = response.get("resources");
        final List<FeedResource> datafeedResources = new ArrayList<>();

        if (resources != null) {
            for (JsonNode resource : resources) {
                final String dataFeedURL = resource.get("dataFeedURL").asText();
                final String sessionToken = resource.get("sessionToken").get("token").asText();
                final String refreshUrl = resource.get("refreshActiveSessionURL").asText();
                final int refreshInterval = resource.get("refreshActiveSessionInterval").intValue();

                final FeedResource feedResource = new FeedResource(
                        dataFeedURL, sessionToken, refreshUrl, refreshInterval);

                datafeedResources.add(feedResource);
            }
        } else {
            failureRecorder.setFailing(this.getClass(),
                    StringUtils.f("Expected a resource, but none was returned.")
            );
        }
        return datafeedResources;
    }


    /**
     * Opens the datafeed stream at the given offset, authorizing with the feed's session token
     * under the Token scheme rather than the OAuth bearer token. Because 5xx responses are retried
     * inside doCall, a failure that reaches here carries a non-5xx code. It is thrown as
     * DatafeedStreamRequestException with that code so the reader can react to 401. On success the
     * open body is returned, and the caller must close it.
     */
    Response<ResponseBody> readDatafeedStream(String datafeedUrl, String streamToken, Long offset)
            throws DatafeedStreamRequestException {

        Supplier<Call<ResponseBody>> call = () -> rawRestApi.readDatafeedStream("Token " + streamToken, datafeedUrl, offset);
        final Response<ResponseBody> response = doCall(call);
        if (response.isSuccessful()) {
            LOG.debug("Successfully initiated connection to read datafeed. [{}].", datafeedUrl);
        } else {
            // Try-with-resources closes the error body even though an exception is thrown from
            // inside the block.
            try (ResponseBody errorBody = response.errorBody()) {
                throw new DatafeedStreamRequestException(ErrorUtil.getError(errorBody), response.code());
            }
        }
        return response;
    }

    /**
     * Asks the service to keep the stream session alive. A non-2xx response is only recorded as a
     * failure, not thrown, so the reader keeps reading. Exceptions that outlast the retry policy
     * still surface as a RuntimeException from doCall.
     */
    void refreshStream(String streamRefreshUrl) {
        Supplier<Call<JsonNode>> call = () -> rawRestApi.refreshStream(tokenManager.getAccessToken(), streamRefreshUrl);
        final Response<JsonNode> response = doCall(call);
        if (response.isSuccessful()) {
            LOG.debug("Successfully refreshed stream [{}].", streamRefreshUrl);
        } else {
            try (ResponseBody errorBody = response.errorBody()) {
                this.failureRecorder.setFailing(this.getClass(), StringUtils.f("Failed to refresh stream [%s]. Response code: [%d]. [%s]",
                        streamRefreshUrl, response.code(), ErrorUtil.getError(errorBody)));

            }
        }
    }

    /**
     * Fetches the data feed resource.
     *
     * @return The data feed resource.
     */
    public JsonNode fetchResource(String appId) {
        // The supplier reads the token on each attempt, so a retry that starts after expiry uses a
        // renewed token.
        Supplier<Call<JsonNode>> call = () -> rawRestApi.fetchResource(tokenManager.getAccessToken(), appId);
        final Response<JsonNode> resource = doCall(call);
        // Null for any non-2xx response that doCall returns.
        return resource.body();
    }


    /**
     * Runs one request under the retry policy. The supplier is called once per attempt because a
     * Retrofit Call can be executed only once. Example: with retries on, a 503 throws IOException,
     * the listener records attempt 1 as failing, the retryer waits per the Fibonacci strategy, and
     * the loop ends once an attempt returns a response. When the stop strategy gives up, the
     * resulting RetryException is wrapped in a RuntimeException.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfException()
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            // The listener runs after every attempt, so this check keeps
                            // successful attempts from being reported as failures.
                            if (attempt.hasException()) {
                                failureRecorder.setFailing(this.getClass(),
                                        StringUtils.f("CrowdStrike API request threw exception [%s] on attempt [%d].",
                                        ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()),
                                                attempt.getAttemptNumber()),
                                        attempt.getExceptionCause()
                                );
                            }
                        }
                    })
                    .build()
                    .call(() -> {

                        final Response<T> response = callSupplier.get().execute();

                        // Allow intended error codes to propagate, otherwise throw exceptions for retry.
                        if (!response.isSuccessful()) {
                            try (ResponseBody errorBody = response.errorBody()) {
                                final String error = ErrorUtil.getError(errorBody);
                                // Retry for 5xx errors
                                if (response.code() >= 500) {
                                    LOG.warn("Server Error: [{}]", error);
                                    // Throwing makes the retryer treat the 5xx response as a
                                    // failed attempt.
                                    throw new IOException("CrowdStrike call failed: " + response.code());
                                    // Server did not accept to the request. We're probably telling it something it doesn't like
                                    // So, let's not retry and let errors propagate.
                                } else if (response.code() >= 400) {
                                    // 4xx responses fall through and are returned unchanged, so
                                    // callers see the code without any retry.
                                    LOG.warn("Client Error: [{}]", error);
                                } else if (response.code() < 300) {
                                    LOG.warn("Unexpected Error: [{}]", error);
                                    throw new IOException("CrowdStrike call unsuccessful: " + response.code());
                                } else {
                                    // 3xx responses are also returned without retrying.
                                    LOG.warn("Redirect");
                                }
                            }
                        }
                        return response;
                    });

        } catch (RetryException | ExecutionException e) {
            // The RuntimeException propagates to whichever public or package method started the
            // request.
            throw new RuntimeException("Failed to execute CrowdStrike API request. Permanently giving up." +
                    " Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * neverStop keeps retrying exceptions until an attempt returns a response; stopAfterAttempt(1)
     * allows exactly one try.
     */
    StopStrategy getStopStrategy() {
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }

    /**
     * Holds the OAuth bearer token shared by every authenticated call of this client and renews it
     * lazily once it has expired.
     */
    private class TokenManager {
        private String currentAccessToken;
        private DateTime tokenExpiration;
        private final FormBody authBody;

        public TokenManager(String clientId, String clientSecret) {
            // first request should really get a token
            this.tokenExpiration = DateTime.now(DateTimeZone.UTC).minusMinutes(30);
            this.authBody = CrowdStrikeClientFactory.buildAuthBody(clientId, clientSecret);
        }

        String getAccessToken() {
            // Example: a response with expires_in 1799 sets the expiry to now plus 1799 seconds,
            // and calls made before then reuse the cached token.
            if (tokenExpiration.isBefore(DateTime.now(DateTimeZone.UTC))) {
                LOG.debug("CrowdStrike authorization token expired, obtaining new token");

                Supplier<Call<JsonNode>> call = () -> rawRestApi.accessToken(authBody);
                // The token request goes through doCall too, so it follows the same retry policy.
                // When it runs from another request's supplier, one retry loop runs nested inside
                // the other.
                final Response<JsonNode> response = doCall(call);
                if (response.isSuccessful() && response.body() != null) {
                    currentAccessToken = response.body().get("access_token").asText();
                    int expires_in = response.body().get("expires_in").asInt();
                    tokenExpiration = DateTime.now(DateTimeZone.UTC).plusSeconds(expires_in);
                } else {
                    // On failure the token and expiry stay unchanged, so the expiry is still in
                    // the past and the next call tries again.
                    try (ResponseBody errorBody = response.errorBody()) {
                        failureRecorder.setFailing(this.getClass(), StringUtils.f("Failed to retrieve CrowdStrike access token. Response code: [%d]. [%s]",
                                response.code(), ErrorUtil.getError(errorBody)));

                    }
                }
            }
            // The Bearer prefix is added here, so callers pass the result straight into the
            // Authorization header.
            return StringUtils.f("Bearer %s", currentAccessToken);
        }
    }

}
