/*
 * Pulls log records of one content type from an F5 BIG-IP management API over a time window and
 * returns them with their raw UTF-8 byte size. It pages forward until a page comes back short.
 * fetchLogs drives the loop and builds each request through a supplier, so doCall can re-create
 * the request, and re-read the token, on every retry attempt. doCall wraps each HTTP call in a
 * retryer that retries only on IOException, which it raises for 5xx and some unexpected codes.
 * accessToken logs in lazily through the same doCall path and caches the token with a shortened
 * expiry, so one instance holds mutable token state shared by all its calls.
 */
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Utf8;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
    /**
     * Holds the collected records and the summed UTF-8 byte length of every raw page body, counted
     * before markers are removed or lines are split.
     */
    public record FetchResult(List<String> records, long totalInputSize) {
    }

    private static final Logger LOG = LoggerFactory.getLogger(F5Client.class);

    private final RawF5ManagementApi rawRestApi;
    /**
     * Stays null until the first successful login; after a failed login accessToken still returns
     * the previous value, possibly null.
     */
    private String currentAccessToken;
    /**
     * Starts ten minutes in the past so the first accessToken call always logs in.
     */
    private DateTime tokenExpiration = DateTime.now(DateTimeZone.UTC).minusSeconds(600);
    private final String userName;
    private final String password;
    /**
     * Selects the stop strategy: true retries IOException failures without limit, false allows a
     * single attempt.
     */
    private boolean enableRetries;

    F5Client(final RawF5ManagementApi rawRestApi,
             final String userName,
             final String password,
             final boolean enableRetries) {
        this.rawRestApi = rawRestApi;
        this.userName = userName;
        this.password = password;
        this.enableRetries = enableRetries;
    }

    /**
     * Each pass requests the window from startTime to endTime, appends the page, then moves
     * startTime to the timestamp of the last record so the next pass asks for the rest of the
     * window. The loop ends on a 400, on any other unsuccessful code, on an empty page, or on a
     * page whose raw line count is not 1000. Records already gathered are still returned on the
     * error paths. ParseException comes from parsing the last record's date.
     */
    public F5Client.FetchResult fetchLogs(DateTime startTime, DateTime endTime, F5ContentType logType) throws IOException, ParseException {
        List<String> listLogs = new ArrayList<>();
        long totalInputSize = 0;
        // Held in an AtomicReference because the lambda below must capture an effectively final
        // variable, while the option changes on every pass.
        AtomicReference<String> option = new AtomicReference<>(null);
        boolean endOfRecords;

        DateFormat df = new SimpleDateFormat(F5Property.F5_DATE_FORMAT, Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        do {
            //option is constructed to get all the available log records in a selected time frame from F5
            option.set(F5Property.RANGE + df.format(startTime.toDate()) + "--" + df.format(endTime.toDate()) + F5Property.LIMIT);

            // A supplier rather than a Call, because a Retrofit Call executes only once; each
            // retry attempt builds a new call and re-evaluates accessToken(), which picks up a
            // refreshed token.
            Supplier<Call<JsonNode>> call = () -> rawRestApi.listAvailableContent(accessToken(), logType.apiString(), option.get());
            Response<JsonNode> resource = doCall(call);
            String fetchedLogs;

            // doCall hands a 400 back without retrying; here it means the window holds no logs, so
            // paging stops normally.
            if (resource.code() == 400) {
                String message = resource.errorBody() == null ? "" : StringUtils.f("Response message: %s", resource.errorBody().string());
                // No logs are present in the requested time range.
                LOG.trace("Received empty response from F5. There are no logs present in the requested time range. Response code {}. {} for the content type {}", resource.code(), message, logType);
                break;
            } else if (!resource.isSuccessful()) {
                // Failures that reach this branch are 3xx codes or 4xx codes other than 400, which
                // doCall returns without retrying; fetching stops and the records gathered so far
                // are kept.
                String errorMsg = resource.errorBody() == null ? "" : StringUtils.f("Error message: %s", resource.errorBody().string());
                LOG.error("Failed to retrieve F5 logs. Response code {}. {} for the content type {}", resource.code(), errorMsg, logType);
                break;
            } else {
                // The raw page text sits in apiRawValues.apiAnonymous; a null body becomes an
                // empty string.
                fetchedLogs = resource.body() == null ? "" : resource.body().get("apiRawValues").get("apiAnonymous").asText();

                // Counts bytes, not characters: a page reading "héllo" adds 6.
                totalInputSize = totalInputSize + Utf8.encodedLength(fetchedLogs);
                final List<String> logs;
                final int pageSize;
                // Web UI output is split per record by pattern, and its page size is the record
                // count. Other types are split by newline, and their page size counts lines before
                // the boot-marker filter, so a filtered line still counts toward a full page.
                if (logType.equals(F5ContentType.WEBUI)) {
                    logs = processWebUILogs(fetchedLogs);
                    pageSize = logs.size();
                } else {
                    //remove: logging start marker and the boot marker
                    String[] logList = fetchedLogs.replace(F5Property.SYSLOG, "").split("\n");
                    pageSize = logList.length;
                    logs = Arrays
                            .stream(logList)
                            .filter(i -> !i.contains(logType.apiString() + F5Property.F5_BOOT_MARKER))
                            .toList();
                }

                listLogs.addAll(logs);

                // An empty list ends paging here, since there is no last record to advance
                // startTime from.
                if (logs.isEmpty()) {
                    endOfRecords = true;
                } else {
                    String lastLog = logs.get(logs.size() - 1);
                    String pattern = "[A-Z][a-z]{2,3} \\d{1,2}, \\d{4} \\d{1,2}:\\d{2}:\\d{2} [AP]M"; // i.e. : Mar 6, 2024 12:10:13 PM
                    // A record carrying a US-style date is parsed as UTC with no second added, so
                    // "Mar 6, 2024 12:10:13 PM" makes 2024-03-06T12:10:13Z the next start.
                    // Otherwise the second space-separated token is read as an ISO instant and one
                    // second is added, so 2024-03-07T08:19:19Z moves the start to 08:19:20Z.
                    if (lastLog.matches(".*(" + pattern + ").*")) {
                        String dateTimeString = lastLog.replaceAll(".*(" + pattern + ").*", "$1");
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:mm:ss aa", Locale.US);
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        startTime = DateTime.parse(formatter.parse(dateTimeString).toInstant().toString());
                    } else {
                        // i.e. 2024-03-07T08:19:19Z
                        startTime = DateTime.parse(lastLog.split(" ")[1]).plusSeconds(1);
                    }

                    // 1000 lines means a full page, so another request follows; any other count,
                    // say 437, ends the loop.
                    endOfRecords = pageSize != 1000;
                }

            }

        } while (!endOfRecords);

        return new F5Client.FetchResult(listLogs, totalInputSize);
    }

    /**
     * Builds a new retryer on each invocation. An IOException triggers another attempt after a
     * Fibonacci-growing wait capped at one minute, until getStopStrategy says to stop. Exhausted
     * attempts, or a non-IO exception, surface as a RuntimeException. Non-2xx responses that do
     * not throw are returned for the caller to inspect.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(1, TimeUnit.MINUTES);

        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfExceptionOfType(IOException.class)
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(final Attempt<V> attempt) {
                            // Logs only attempts that threw; a response that is returned passes
                            // without a log line.
                            if (attempt.hasException()) {
                                LOG.error("F5 BIG-IP API request threw exception [{}] on attempt [{}].",
                                        ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()),
                                        attempt.getAttemptNumber(), attempt.getExceptionCause());
                            }
                        }
                    }).build().call(() -> {
                        Response<T> response = callSupplier.get().execute();

                        if (!response.isSuccessful()) {
                            // Server errors become IOException so the retryer tries again; with
                            // retries disabled this ends in the RuntimeException below.
                            if (response.code() >= 500) {
                                // 5xx
                                LOG.warn("Server Error: [{}]", response.errorBody().string());
                                throw new IOException("F5 BIG-IP call failed: " + response.code());
                            } else if (response.code() == 400) {
                                // 4xx
                                return response;
                            } else if (response.code() > 400) {
                                // 4xx
                                LOG.warn("Client Error: [{}]", response.errorBody().string());
                            } else if (response.code() < 300) {
                                // This should not happen, as the API call is not expecting 1xx codes
                                LOG.warn("Unexpected Error: [{}]", response.errorBody().string());
                                // A failed response with a code below 300 is also turned into an
                                // IOException and so is retried.
                                throw new IOException("F5 BIG-IP call unsuccessful: " + response.code());
                            } else {
                                // 3xx
                                LOG.warn("Redirect");
                            }
                        }
                        // Responses that reach this line are 2xx, 3xx, or 4xx other than 400; none
                        // of them is retried.
                        return response;
                    });
        } catch (RetryException | ExecutionException e) {
            throw new RuntimeException("Failed to execute F5 BIG-IP API request. Permanently giving up. Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    // Obtain an access token for authentication, if the current token is expired
    private String accessToken() {
        // Compares against the buffered expiry, so the token is replaced shortly before the
        // server's timeout. The login goes through doCall, so with retries enabled a login that
        // keeps getting 5xx keeps retrying before the outer request runs.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        if (tokenExpiration.isBefore(now)) {
            LOG.debug("F5 authorization token is expired. Obtaining new token at [{}].", now);
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put(F5Property.USER_NAME, userName);
            requestBody.put(F5Property.PASSWORD, password);
            requestBody.put(F5Property.LOGIN_PROVIDER_NAME, "tmos");

            Supplier<Call<JsonNode>> call = () -> rawRestApi.login(requestBody);
            Response<JsonNode> response = doCall(call);

            if (response.isSuccessful() && (response.body() != null)) {
                // The response nests both the token string and its timeout in seconds under the
                // same token object.
                currentAccessToken = response.body().get(F5Property.TOKEN).get(F5Property.TOKEN).asText();
                int expiresIn = response.body().get(F5Property.TOKEN).get(F5Property.TIMEOUT).asInt();
                int reducedExpiresIn = subtractTokenRefreshTimeBuffer(expiresIn);
                // For example, a timeout of 1200 seconds sets the expiry 1140 seconds from now.
                tokenExpiration = now.plusSeconds(reducedExpiresIn);

                LOG.debug("A new token was obtained and will expire in [{}] seconds at [{}]. A new token will be requested again after [{}] seconds.",
                        expiresIn, tokenExpiration, reducedExpiresIn);
                try {
                    // Waits one second after a fresh login before the token is first used; an
                    // interrupt cuts the wait short, restores the flag and carries on.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOG.error("Interrupted during delay between F5 authorization token generation and use.");
                }
            } else {
                // On failure the expiry is left unchanged, so the next call logs in again, while
                // this call returns the old token or null.
                String errorMsg;
                try {
                    errorMsg = response.errorBody() == null ? "" : StringUtils.f("Error message: %s", response.errorBody().string());
                } catch (IOException e) {
                    errorMsg = "";
                }
                LOG.error("Failed to retrieve F5 access token. Response code: {}. {}", response.code(), errorMsg);
            }
        }

        return currentAccessToken;
    }

    // For a given "expires_in" time, subtract a 5% buffer to give a refresh time
    int subtractTokenRefreshTimeBuffer(int refreshTime) {
        // Math.round rounds half up: 1200 gives a buffer of 60 and returns 1140; 10 gives 0.5,
        // which rounds to 1, and returns 9; 0 returns 0.
        int bufferTime = (int) Math.round(refreshTime * 0.05);
        return refreshTime - bufferTime;
    }

    private List<String> processWebUILogs(String fetchedLogRecords) {
        // Splits on zero-width lookaheads, so each piece keeps its leading "webui LEVEL: " or
        // "webui <ISO timestamp>" marker; "webui ERR: a webui INFO: b" becomes "webui ERR: a " and
        // "webui INFO: b". A match at the very start produces no leading empty piece.
        String[] lines = fetchedLogRecords.replace(F5Property.SYSLOG, "")
                .split("(?=webui\\s[A-Z]+:\\s)|(?=webui\\s\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z)");

        // Arrays.asList gives a fixed-size list backed by the array, which fetchLogs only reads
        // and copies.
        return Arrays.asList(lines);
    }

    @VisibleForTesting
    StopStrategy getStopStrategy() {
        // With neverStop, a persistent 5xx keeps the caller blocked indefinitely, waiting up to a
        // minute between attempts.
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }
}
