package org.zennoren.enterprise.integrations.f5networks.external;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.zennoren.enterprise.integrations.f5networks.external.model.F5ContentType;
import org.zennoren.enterprise.integrations.f5networks.external.model.F5Property;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class F5Client {

    private static final Logger LOG = LoggerFactory.getLogger(F5Client.class);

    private final RawF5ManagementApi rawRestApi;
    private String currentAccessToken;
    /**
     * This starts ten minutes in the past, so the first accessToken() call always logs in.
     */
    private DateTime tokenExpiration = DateTime.now().minusSeconds(600);

    private final String userName;
    private final String password;

    private boolean enableRetries;

    F5Client(RawF5ManagementApi rawRestApi,
             String userName,
             String password,
             boolean enableRetries) {
        this.rawRestApi = rawRestApi;
        this.userName = userName;
        this.password = password;
        this.enableRetries = enableRetries;
    }

    /**
     * Fetch F5 logs from the F5 BIG-IP REST API page by page, continuing while a page holds 1000 log lines.
     * Each log line is separated by new line character. This method joins all responses to one list of log lines
     * @param startTime List of logs which will be retrieved since the specified time and date.
     * @param endTime Set the upper limit of the time and date value range.
     * @param logType The type of logs to be collected.
     * @return List of logs as separate String objects.
     * @throws IOException if reading an error response body fails
     */
    public List<String> fetchLogs(DateTime startTime, DateTime endTime, F5ContentType logType) throws IOException {
        List<String> listLogs = new ArrayList<>();
        // The lambda below can only capture effectively final variables, so the per-page option
        // string is held in a reference that each loop pass overwrites.
        AtomicReference<String> option = new AtomicReference<>(null);
        DateFormat df = new SimpleDateFormat(F5Property.F5_DATE_FORMAT);
        // Range bounds are always written in UTC, whatever zone the given DateTime values carry.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> logs;
        int pageSize;

        do {
            // prepare option query parameter for the requested time range and page limit
            option.set(F5Property.RANGE + df.format(startTime.toDate()) +
                    "--" + df.format(endTime.toDate()) +
                    F5Property.LIMIT);

            // The Call is built inside a supplier because a Retrofit Call can be executed only
            // once. Each attempt gets a fresh Call, re-reads the current option value and
            // re-checks the access token.
            Supplier<Call<JsonNode>> call = () -> rawRestApi.listAvailableContent(
                    accessToken(),
                    logType.apiString(),
                    option.get());

            Response<JsonNode> resource = doCall(call);
            // A 400 is treated as "no logs in this range". Lines gathered from earlier pages are
            // still returned.
            if (resource.code() == 400) {
                String message = resource.errorBody() == null ? "" :
                        StringUtils.f("Response message: %s", resource.errorBody().string());
                LOG.trace("Received empty response from F5. There are no logs present in the requested time range. Response code {}. {} for the content type {}", resource.code(), message, logType);
                return listLogs;
            }
            if (!resource.isSuccessful()) {
                String errorMsg = resource.errorBody() == null ? "" :
                        StringUtils.f("Error message: %s", resource.errorBody().string());

                LOG.error("Failed to retrieve F5 logs. Response code {}. {} for the content type {}", resource.code(), errorMsg, logType);
                // A failed page ends paging and returns what was gathered so far, without
                // throwing.
                return listLogs;
            }
            String fetchedLogs = resource.body() == null ? "" :
                    resource.body().get("apiRawValues").get("apiAnonymous").asText();

            String[] logList = fetchedLogs.replace(F5Property.SYSLOG, "").split("\n");
            pageSize = logList.length;

            // Filter out the boot marker lines of the requested content type.
            logs = Arrays.stream(logList).filter(i -> !i.contains(logType.apiString() + F5Property.F5_BOOT_MARKER)).toList();
            listLogs.addAll(logs);
            if (logs.isEmpty()) {
                break;
            }

            // Take the last element from the logs list, which timestamp value serves as F5's syslog endpoint cursor
            String lastLog = logs.get(logs.size() - 1);
            // The second space-separated field of the last line is parsed as its timestamp and
            // becomes the next page's start. Adding one second keeps that last line out of the
            // next page.
            startTime = DateTime.parse(lastLog.split(" ")[1]).plusSeconds(1);
        } while (pageSize == 1000);
        return listLogs;
    }

    /**
     * Check if request is properly executed.
     * Executes and retries a raw HTTP request to the F5 BIG-IP API
     * in case of a server side error, if retries are enabled.
     * A 400 response is returned without retrying.
     * If retry fails, or a non-recoverable error occurs, an exception is thrown.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        // Fibonacci backoff between attempts, with each wait capped at one minute.
        final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(1, TimeUnit.MINUTES);

        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfExceptionOfType(IOException.class)
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                LOG.error("F5 BIG-IP API request threw exception [{}] on attempt [{}].",
                                        ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()),
                                        attempt.getAttemptNumber(),
                                        attempt.getExceptionCause());
                            }
                        }
                    }).build().call(() -> {
                        Response<T> response = callSupplier.get().execute();
                        if (!response.isSuccessful()) {
                            if (response.code() >= 500) {
                                LOG.warn("Server Error: [{}]", response.errorBody().string());
                                throw new IOException("F5 BIG-IP call failed: " + response.code());
                            } else if (response.code() == 400) {
                                // A 400 is handed back unchanged so fetchLogs can read it as an
                                // empty range. Server errors instead become an IOException inside
                                // the retryer.
                                return response;
                            } else if (response.code() > 400) {
                                LOG.warn("Client Error: [{}]", response.errorBody().string());
                            } else if (response.code() < 300) {
                                LOG.warn("Unexpected Error: [{}]", response.errorBody().string());
                                throw new IOException("F5 BIG-IP call unsuccessful: " + response.code());
                            } else {
                                LOG.warn("Redirect");
                            }
                        }
                        return response;
                    });
        } catch (RetryException | ExecutionException e) {
            // Retryer failures are rethrown unchecked, so fetchLogs and accessToken pass them up
            // to their callers.
            throw new RuntimeException("Failed to execute F5 BIG-IP API request. Permanently giving up. Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    private String accessToken() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        if (tokenExpiration.isBefore(now)) {
            LOG.debug("F5 authorization token is expired. Obtaining new token at [{}].", now);
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put(F5Property.USER_NAME, userName);
            requestBody.put(F5Property.PASSWORD, password);
            requestBody.put(F5Property.LOGIN_PROVIDER_NAME, "tmos");

            Supplier<Call<JsonNode>> call = () -> rawRestApi.login(requestBody);
            Response<JsonNode> response = doCall(call);
            if (response.isSuccessful() && response.body() != null) {
                // The token string and its lifetime in seconds are both nested under the token
                // field of the login response.
                currentAccessToken = response.body().get(F5Property.TOKEN).get(F5Property.TOKEN).asText();
                int expiresIn = response.body().get(F5Property.TOKEN).get(F5Property.TIMEOUT).asInt();
                int reducedExpiresIn = subtractTokenRefreshTimeBuffer(expiresIn);
                tokenExpiration = now.plusSeconds(reducedExpiresIn);
                LOG.debug("A new token was obtained and will expire in [{}] seconds at [{}]. A new token will be requested again after [{}] seconds.",
                        expiresIn,
                        tokenExpiration,
                        reducedExpiresIn);
            } else {
                String errorMsg;
                try {
                    errorMsg = response.errorBody() == null ? "" :
                            StringUtils.f("Error message: %s", response.errorBody().string());
                } catch (IOException e) {
                    errorMsg = "";
                }
                // On failure, tokenExpiration stays in the past, so the next call logs in again.
                // Until then, the previous token is returned, or null if no login has succeeded
                // yet.
                LOG.error("Failed to retrieve F5 access token. Response code: {}. {}", response.code(), errorMsg);
            }
        }
        return currentAccessToken;
    }

    /**
     * Remove some fixed percentage of token refresh time so that subsequent requests do not
     * fail due to expired token on second request after token refresh
     *
     * @param refreshTime - time after which token must be refreshed
     * @return reduced value of refresh time
     */
    int subtractTokenRefreshTimeBuffer(final int refreshTime) {
        // Keeps about 95% of the lifetime, with the 5% buffer rounded to the nearest second. For
        // example, 1200 gives a buffer of 60 and returns 1140, and 10 gives a buffer of 1 (0.5
        // rounds up) and returns 9.
        int bufferTime = (int) Math.round((refreshTime * 0.05));
        return refreshTime - bufferTime;
    }

    StopStrategy getStopStrategy() {
        // With retries enabled there is no attempt limit; otherwise each request gets exactly one
        // attempt.
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }
}
