/*
 * Pulls Salesforce event log files into the input. fetchContent queries EventLogFile rows for one
 * log type since a start time, streamLogs downloads each listed file, and processResponse splits
 * each CSV body into one raw message per row with the header row prepended. Every HTTP call goes
 * through doCall, which retries according to the stop and wait strategies and updates the failure
 * recorder. Every call supplier asks accessToken for a bearer token, so an expired token is
 * renewed with client credentials before the request is built. The token and its expiry are
 * mutable fields shared by all calls on an instance.
 */
package org.zennoren.enterprise.integrations.salesforce.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Utf8;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.salesforce.SalesforceInput;
import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.InputMessageSizeDistributor;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class SalesforceClient {
    private static final Logger LOG = LoggerFactory.getLogger(SalesforceClient.class);
    private final RawSalesforceManagementApi rawRestApi;
    private final SalesforceInput input;
    /**
     * The token value and its expiry (next field) are replaced together by accessToken once the
     * expiry has passed.
     */
    private String currentAccessToken;
    private DateTime tokenExpiration;
    /**
     * Waits between retries grow along the Fibonacci sequence, and no single wait exceeds 2
     * minutes.
     */
    public static final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(2, TimeUnit.MINUTES);
    private final boolean enableRetries;
    private final InputFailureRecorder inputFailureRecorder;
    private final String clientId;
    private final String clientSecret;
    /**
     * Token lifetime in hours, added to the issued_at time that Salesforce returns.
     */
    private final int accessTokenExpiresIn;

    SalesforceClient(String clientId,
                     String clientSecret,
                     RawSalesforceManagementApi rawRestApi,
                     SalesforceInput input,
                     boolean enableRetries,
                     InputFailureRecorder inputFailureRecorder,
                     int accessTokenExpiresIn) {
        this.input = input;
        this.tokenExpiration = DateTime.now(DateTimeZone.UTC).minusMinutes(30); // start expired so the first call authenticates
        this.rawRestApi = rawRestApi;
        this.enableRetries = enableRetries;
        this.inputFailureRecorder = inputFailureRecorder;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.accessTokenExpiresIn = accessTokenExpiresIn;
    }

    /**
     * records counts the rows handed to the input; latestLogTimestamp is the newest CreatedDate
     * seen, or null when nothing was listed.
     */
    public record LogFileResult(Integer records, DateTime latestLogTimestamp) {
    }

    /**
     * Returns (0, null) when the body is missing or the query matches no rows, so callers must
     * handle a null timestamp.
     */
    public LogFileResult fetchContent(DateTime startTime, String logType) {
        // startTime.toString() yields an ISO-8601 datetime, which SOQL accepts unquoted in the
        // CreatedDate comparison.
        var query = "SELECT CreatedDate, LogFile FROM EventLogFile WHERE EventType = '" + logType + "' AND CreatedDate >= " + startTime.toString();
        // The supplier runs again on every retry attempt, so each attempt asks accessToken for a
        // current token.
        Supplier<Call<JsonNode>> call = () -> rawRestApi.fetchAvailableEvents(accessToken(), query);
        Response<JsonNode> response = doCall(call);
        JsonNode body = response.body();
        if (body == null) {
            LOG.warn("Salesforce API returned empty response body for log type [{}]. HTTP status: [{}]", logType, response.code());
            return new LogFileResult(0, null);
        }
        JsonNode records = body.get("records");
        if (records != null && !records.isEmpty()) {
            return streamLogs(records);
        }
        return new LogFileResult(0, null);
    }

    /**
     * Iterates the query's records array; if that array is empty, the loop does nothing and the
     * timestamp falls back to the current time.
     */
    public LogFileResult streamLogs(JsonNode jsonNode) {
        DateTime latestCreatedDate = null;
        Integer records = 0;
        for (JsonNode node : jsonNode) {
            String logFileLocation = node.get("LogFile").asText();
            // The newest CreatedDate is recorded before the download, so a file that fails to
            // download still moves latestLogTimestamp forward.
            DateTime createdDate = DateTime.parse(node.get("CreatedDate").textValue());
            if (latestCreatedDate == null || createdDate.isAfter(latestCreatedDate)) {
                latestCreatedDate = createdDate;
            }
            Supplier<Call<String>> call = () -> rawRestApi.fetchFullEvent(accessToken(), logFileLocation);
            Response<String> response = doCall(call);
            // doCall returns 3xx and most 4xx responses without throwing, so failed downloads land
            // here and are skipped after a warning.
            if (response.isSuccessful() && response.body() != null) {
                records += processResponse(response.body());
            } else {
                LOG.warn("Failed to fetch Salesforce log file [{}]. HTTP status: [{}]", logFileLocation, response.code());
            }
        }

        return new LogFileResult(records, (latestCreatedDate != null ? latestCreatedDate : Tools.nowUTC()));
    }

    /**
     * Treats the body as newline-separated CSV whose first line is the header, and returns the
     * number of data rows sent.
     */
    public Integer processResponse(String records) {
        String[] logs = records.split("\n");
        final String headers = logs[0];

        // The body's UTF-8 byte length is split across rows in proportion to each row's character
        // count; for the body "h\nab\ncdef", totalSize is 9 and the weights are [2, 4], so the
        // second row gets the larger share.
        final long totalSize = Utf8.encodedLength(records);
        final long[] weights = Arrays.stream(logs, 1, logs.length)
                .mapToLong(String::length)
                .toArray();
        final long[] sizes = InputMessageSizeDistributor.distribute(totalSize, weights);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Distributing total input size {} across {} records: {}", totalSize, weights.length, Arrays.toString(sizes));
        }

        for (int i = 0; i < weights.length; i++) {
            // Each message carries the header line plus one row, so every message can be parsed as
            // CSV on its own.
            final RawMessage raw = new RawMessage((headers + "\n" + logs[i + 1]).getBytes(StandardCharsets.UTF_8));
            raw.setInputMessageSize(sizes[i]);

            input.processRawMessage(raw);

        }
        // A body without data rows yields 0; this includes an empty string, which split turns into
        // a single element.
        return logs.length == 1 ? 0 : logs.length - 1;
    }

    /**
     * Returns the cached token while it is unexpired; the first call always authenticates because
     * the expiry starts in the past.
     */
    private String accessToken() {
        if (tokenExpiration.isBefore(DateTime.now(DateTimeZone.UTC))) {
            LOG.debug("Salesforce authorization token expired, obtaining new token");
            Supplier<Call<JsonNode>> call = () -> rawRestApi.authenticate(clientId, clientSecret, "client_credentials");
            // This nested doCall runs inside the outer request's retry attempt, so authentication
            // gets its own retries.
            Response<JsonNode> response = doCall(call);
            if (response.isSuccessful() && response.body() != null) {
                currentAccessToken = response.body().get("access_token").asText();
                long issuedAtMillis = response.body().get("issued_at").asLong();
                // issued_at is in epoch milliseconds; with accessTokenExpiresIn set to 2, a token
                // issued at 10:00 UTC is reused until 12:00 UTC.
                tokenExpiration = new DateTime(issuedAtMillis, DateTimeZone.UTC).plusHours(accessTokenExpiresIn);
            } else {
                // On failure, the previous token and expiry stay in place, so the next call tries
                // to authenticate again.
                String errorMsg = response.errorBody() == null ? "" : StringUtils.f("Error message: %s", response.message());
                LOG.error("Failed to retrieve Salesforce access token. Response code: {}. {}", response.code(), errorMsg);
            }
        }
        return StringUtils.f("Bearer %s", currentAccessToken);
    }

    /**
     * Executes a fresh call from the supplier on each attempt. Any exception except
     * RequestLimitExceededException is retried until the stop strategy ends the attempts. An
     * exception that is not retried surfaces as ExecutionException, and exhausted attempts surface
     * as RetryException. Both mark the input failing and are rethrown unchecked.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfException(e -> !(e instanceof RequestLimitExceededException))
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                LOG.error("Salesforce API request threw exception [{}] on attempt [{}].", ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()), attempt.getAttemptNumber(),
                                        attempt.getExceptionCause());
                            }
                        }
                    })
                    .build()
                    .call(() -> {
                        Response<T> response = callSupplier.get().execute();

                        // Only 5xx responses, the remaining non-2xx codes below 300, and the 403
                        // request-limit case throw; other 3xx and 4xx responses fall through and
                        // are returned to the caller.
                        if (!response.isSuccessful()) {
                            // The try-with-resources block closes the error body after ErrorUtil
                            // has read it.
                            try (ResponseBody errorBody = response.errorBody()) {
                                String error = ErrorUtil.getError(errorBody);
                                if (response.code() >= 500) {
                                    LOG.error("Server error: [{}]", error);
                                    throw new IOException("Salesforce call failed: " + response.code());
                                } else if (response.code() >= 400) {
                                    LOG.error("Client Error: [{}]", error);
                                    if (response.code() == 403 && error.contains("REQUEST_LIMIT_EXCEEDED")) {
                                        throw new RequestLimitExceededException();
                                    }
                                } else if (response.code() >= 300) {
                                    LOG.warn("Redirect");
                                } else {
                                    LOG.warn("Unexpected error: [{}]", error);
                                    throw new IOException("Salesforce call unsuccessful: " + response.code());
                                }
                            }
                        }

                        // Any response that reaches this point, including the 3xx and 4xx ones
                        // returned above, marks the input as running again.
                        inputFailureRecorder.setRunning();

                        return response;
                    });
        } catch (RetryException | ExecutionException e) {
            inputFailureRecorder.setFailing(getClass(), "Exception occurred while listing available records in Salesforce", e);
            throw new RuntimeException("Failed to execute Salesforce API request. Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * With retries enabled, the retryer never gives up; otherwise one attempt is made and any
     * exception ends the call.
     */
    StopStrategy getStopStrategy() {
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }
}
