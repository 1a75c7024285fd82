/*
 * Pulls Mimecast V2 log records page by page through a Retrofit API interface, authenticating with
 * a client-credentials bearer token that is cached in the instance until it expires. fetchLogs
 * builds a JSON request body for each page and calls the API, asking for a token lazily on each
 * call. It takes the records from a response path that depends on the content type, tags each
 * record with that type and passes it to the caller's consumer as UTF-8 JSON bytes. It keeps the
 * newest record timestamp seen across pages and follows the pagination token until none comes
 * back, then returns the record count and that timestamp.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.mimecast.external.model.LogsResult;
import org.zennoren.enterprise.integrations.mimecastv2.api.MimecastApi;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2ContentType;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2Property;
import org.zennoren.enterprise.integrations.services.ErrorUtil;
import org.zennoren.enterprise.integrations.services.RetrofitHTTPCall;
import org.zennoren.enterprise.integrations.symantecedr.external.model.SymantecEDRProperty;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class MimecastV2Client {

    private static final Logger LOG = LoggerFactory.getLogger(MimecastV2Client.class);
    private final MimecastApi rawRestApi;
    /**
     * Holds the full "Bearer ..." header value; stays null until the first successful token
     * response.
     */
    private String currentAccessToken;
    /**
     * Starts 60 minutes in the past so the first accessToken() call always requests a token.
     */
    private DateTime tokenExpiration = DateTime.now(DateTimeZone.UTC).minusMinutes(60);
    private final String clientId;
    private final String clientSecret;
    private final boolean enableRetries;
    private final InputFailureRecorder failureRecorder;
    private static final String INPUT_NAME = "Mimecast V2";

    MimecastV2Client(MimecastApi rawRestApi,
                     String clientId,
                     String clientSecret,
                     boolean enableRetries,
                     InputFailureRecorder failureRecorder) {
        this.rawRestApi = rawRestApi;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.enableRetries = enableRetries;
        this.failureRecorder = failureRecorder;
    }

    /**
     * Requests a new token only once the stored expiry has passed; otherwise it returns the cached
     * value. On a failed token response it records the failure and returns whatever token was held
     * before, which is null if none was ever obtained.
     */
    private String accessToken() {
        if (tokenExpiration.isBefore(DateTime.now(DateTimeZone.UTC))) {
            LOG.debug("Mimecast authorization token expired, obtaining new token");
            // Wrapped in a supplier because a Retrofit Call can be executed only once, so doCall
            // needs a way to build a fresh one.
            Supplier<Call<JsonNode>> call = () -> rawRestApi.getMimecastToken(MimecastV2Property.TOKEN_PATH, clientId, clientSecret, "client_credentials");
            Response<JsonNode> response = RetrofitHTTPCall.doCall(call, enableRetries, failureRecorder, INPUT_NAME);
            if (response.isSuccessful() && response.body() != null) {
                // The response field name comes from a property constant of another integration.
                currentAccessToken = "Bearer " + response.body().get(SymantecEDRProperty.ACCESS_TOKEN).asText();
                int expires_in = response.body().get("expires_in").asInt();
                // Expiry is measured from when the response is handled; for example, expires_in of
                // 1800 sets it 30 minutes after now.
                tokenExpiration = DateTime.now(DateTimeZone.UTC).plusSeconds(expires_in);
                LOG.debug("A new token was obtained and will expire at [{}]. ", tokenExpiration);
            } else {
                // Try-with-resources closes the error body once its text has been read for the
                // failure message.
                try (ResponseBody errorBody = response.errorBody()) {
                    failureRecorder.setFailing(getClass(), StringUtils.f("Failed to retrieve Mimecast access token. Response code: [%d]. [%s]", response.code(), ErrorUtil.getError(errorBody)));
                }
            }
        }
        return currentAccessToken;
    }

    /**
     * Loops over pages for one time window and content type, pushing each record to messageHandler
     * as it goes. Records already handed over stay delivered even if a later page fails.
     */
    public LogsResult fetchLogs(DateTime startTime, DateTime endTime, MimecastV2ContentType contentType, Consumer<byte[]> messageHandler) throws Exception {
        LOG.debug("Fetching logs for Mimecast input");
        AtomicInteger totalProcessRecords = new AtomicInteger();
        totalProcessRecords.set(0);

        // The content type supplies the path, resolved against the API base URL of the client.
        final String fullApiUrl = contentType.apiString().substring(1);

        // A null page token means the first request carries no token; latestTimestamp stays null
        // until a page yields a timestamp.
        String pageToken = null;
        DateTime latestTimestamp = null;

        try {
            do {
                String requestBody = generateRequestBody(contentType, startTime, endTime, pageToken);

                // accessToken() runs inside the supplier, so every attempt re-checks the expiry
                // and a token can be refreshed in the middle of pagination.
                Supplier<Call<JsonNode>> call = () -> rawRestApi.fetchMimecastLogs(fullApiUrl, accessToken(), requestBody);
                Response<JsonNode> response = RetrofitHTTPCall.doCall(call, enableRetries, failureRecorder, INPUT_NAME);

                if (response.isSuccessful()) {

                    // path() returns a missing node instead of null, and a missing node counts as
                    // empty, so an absent records field ends the loop like an empty page.
                    JsonNode records = extractLogsFromResponse(response.body(), contentType);

                    if (records.isEmpty()) {
                        // Example: two full pages of 1000 records followed by an empty third page
                        // returns a count of 2000 and the newest timestamp from those two pages.
                        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
                    }

                    // Content types read straight from "data" may return a single object, which is
                    // then treated as one record.
                    if (records.isArray()) {
                        for (JsonNode record : records) {
                            injectContentType(contentType, record);
                            messageHandler.accept(record.toString().getBytes(StandardCharsets.UTF_8));
                            totalProcessRecords.incrementAndGet();
                        }
                    } else {
                        injectContentType(contentType, records);
                        messageHandler.accept(records.toString().getBytes(StandardCharsets.UTF_8));
                        totalProcessRecords.incrementAndGet();
                    }

                    DateTime pageLatestTimestamp = extractTimestampFromResponse(contentType, records);
                    // Joins the page maximum with the running maximum. For example, a running
                    // value of 10:05 and a page maximum of 10:02 keeps 10:05.
                    boolean isPageTimeLater = pageLatestTimestamp != null && pageLatestTimestamp.isAfter(latestTimestamp);

                    if (latestTimestamp == null || isPageTimeLater) {
                        latestTimestamp = pageLatestTimestamp;
                    }

                    // The loop ends when the next-page field is absent or null, because
                    // asText(null) returns null for a missing node.
                    pageToken = extractPageTokenFromResponse(response.body(), contentType);
                } else {
                    try (ResponseBody errorBody = response.errorBody()) {
                        failureRecorder.setFailing(getClass(), StringUtils.f("Failed to refresh stream [%s]. Response code: [%s]. Error: [%s]", contentType, response.code(), ErrorUtil.getError(errorBody)));
                    }
                    // Records the failure first so the input shows as failing, then aborts the
                    // loop; the outer catch rethrows this exception.
                    throw new IllegalStateException(StringUtils.f("Failed to refresh stream. Response code: [%s]", response.code()));
                }
            } while (pageToken != null);
        } catch (Exception e) {
            // Every exception, including ones thrown by messageHandler, is rethrown as a
            // RuntimeException. Only the original message is appended to its text; the original
            // exception is not passed on.
            throw new RuntimeException("Failed to process Mimecast logs." + e.getMessage());
        }
        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
    }

    /**
     * Falls back to the window end when no record timestamp was found, so the result carries
     * endTime when nothing was read.
     */
    private static DateTime computeLatestTimestamp(DateTime endTime, DateTime latestTimestamp) {
        return latestTimestamp == null ? endTime : latestTimestamp;
    }

    /**
     * Returns the latest timestamp among the records of an array, or the timestamp of a single
     * node. For example, records at 10:00 and 10:05 yield 10:05.
     */
    public DateTime extractTimestampFromResponse(MimecastV2ContentType contentType, JsonNode node) {

        // The Z pattern letter parses and prints numeric offsets such as +0000.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

        if (node.isArray()) {
            DateTime maxDateTime = null;
            for (JsonNode item : node) {
                DateTime dateTime = extractDateTime(contentType, formatter, item);
                if (maxDateTime == null || dateTime.isAfter(maxDateTime)) {
                    maxDateTime = dateTime;
                }
            }
            return maxDateTime;
        } else {
            return extractDateTime(contentType, formatter, node);
        }
    }

    /**
     * Each content type stores its event time under a different field name; ARCHIVE_MESSAGE_VIEW
     * has none mapped and yields null.
     */
    private DateTime extractDateTime(MimecastV2ContentType contentType, DateTimeFormatter formatter, JsonNode node) {
        return switch (contentType) {
            case SEARCH, ARCHIVE_SEARCH -> formatter.parseDateTime(node.get("createTime").asText());
            case TTP_IMPERSONATION_PROTECT, DLP, AUDIT_EVENTS ->
                    formatter.parseDateTime(node.get("eventTime").asText());
            case REJECTION -> formatter.parseDateTime(node.get("created").asText());
            case MESSAGE_RELEASE -> formatter.parseDateTime(node.get("released").asText());
            case TTP_ATTACHMENT_PROTECTION, TTP_URL -> formatter.parseDateTime(node.get("date").asText());
            case ARCHIVE_MESSAGE_VIEW -> null;
        };
    }


    /**
     * Casts to ObjectNode, so each record must be a JSON object. The added field lets downstream
     * processing tell which content type a record came from.
     */
    private static void injectContentType(MimecastV2ContentType contentType, JsonNode records) {
        ((ObjectNode) records).put(MimecastV2Property.CONTENT_TYPE, contentType.logValue());
    }

    /**
     * Maps each content type to the response node that holds its records; the default branch
     * rejects any type not listed.
     */
    private JsonNode extractLogsFromResponse(JsonNode responseBody, MimecastV2ContentType contentType) {
        return switch (contentType) {
            case SEARCH, ARCHIVE_SEARCH -> responseBody.path("data").path("logs");
            case REJECTION -> responseBody.path("data").path("rejections");
            case MESSAGE_RELEASE -> responseBody.path("data").path("heldReleaseLogs");
            case DLP -> responseBody.path("data").path("dlpLogs");
            case TTP_URL -> responseBody.path("data").path("clickLogs");
            case TTP_ATTACHMENT_PROTECTION -> responseBody.path("data").path("attachmentLogs");
            case TTP_IMPERSONATION_PROTECT -> responseBody.path("data").path("impersonationLogs");
            case ARCHIVE_MESSAGE_VIEW, AUDIT_EVENTS -> responseBody.path("data");
            default -> throw new IllegalArgumentException("Unsupported content type: " + contentType);
        };
    }

    /**
     * Endpoints differ in where they put the next-page token: some use "next" and others use
     * "pageToken" under meta.pagination.
     */
    private String extractPageTokenFromResponse(JsonNode responseBody, MimecastV2ContentType contentType) {
        return switch (contentType) {
            case ARCHIVE_MESSAGE_VIEW, SEARCH, ARCHIVE_SEARCH, AUDIT_EVENTS, TTP_URL, TTP_ATTACHMENT_PROTECTION, TTP_IMPERSONATION_PROTECT ->
                    responseBody.path("meta").path("pagination").path("next").asText(null);
            case REJECTION, DLP, MESSAGE_RELEASE ->
                    responseBody.path("meta").path("pagination").path("pageToken").asText(null);
        };
    }

    /**
     * Produces JSON shaped like
     * {"meta":{"pagination":{"pageSize":1000,"pageToken":"..."}},"data":[{...}]}, with the date
     * field names chosen by content type.
     */
    private String generateRequestBody(MimecastV2ContentType contentType, DateTime startDate, DateTime endDate, String pageToken) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        String isoStartDate = startDate.toString(formatter);
        String isoEndDate = endDate.toString(formatter);

        Map<String, Object> requestBody = Maps.newHashMap();
        Map<String, Object> pagination = Maps.newHashMap();
        Map<String, Object> meta = Maps.newHashMap();

        // Requests up to 1000 records per page.
        pagination.put("pageSize", 1000);
        // An empty token is left out, exactly like a null one, so the request is treated as a
        // first page.
        if (pageToken != null && !pageToken.isEmpty()) {
            pagination.put("pageToken", pageToken);
        }
        meta.put("pagination", pagination);
        requestBody.put("meta", meta);

        List<Map<String, Object>> data = Lists.newArrayList();
        Map<String, Object> dataItem = Maps.newHashMap();

        switch (contentType) {
            // The same formatted start and end strings go under different keys for each endpoint
            // family.
            case ARCHIVE_MESSAGE_VIEW, SEARCH, MESSAGE_RELEASE, REJECTION -> {
                dataItem.put("start", isoStartDate);
                dataItem.put("end", isoEndDate);
            }
            case ARCHIVE_SEARCH -> {
                // no op.
            }
            case AUDIT_EVENTS -> {
                dataItem.put("startDateTime", isoStartDate);
                dataItem.put("endDateTime", isoEndDate);
            }
            case DLP, TTP_IMPERSONATION_PROTECT, TTP_ATTACHMENT_PROTECTION, TTP_URL -> {
                dataItem.put("from", isoStartDate);
                dataItem.put("to", isoEndDate);
            }
            default -> throw new IllegalArgumentException("Unsupported content type: " + contentType);
        }

        data.add(dataItem);
        requestBody.put("data", data);

        // A new ObjectMapper is created for each request body. Serialization failures are rethrown
        // as unchecked exceptions with the cause attached.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to generate request body", e);
        }
    }
}
