/*
 * Pulls one kind of Mimecast log for a time range, page by page, and hands each record to a
 * consumer supplied by the caller as a raw message. fetchLogs signs the request once and then
 * loops: generateRequestBody builds the JSON body with the current page token, the call goes
 * through RetrofitHTTPCall, extractLogsFromResponse picks the record node for the content type,
 * and extractPageTokenFromResponse decides whether another page follows. The content type drives
 * every switch, so a new type needs matching cases in the body, record path, timestamp and token
 * switches. The result carries the record count and the newest record timestamp seen, or the end
 * time if there was none.
 */
package org.zennoren.enterprise.integrations.mimecast.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.util.Lists;
import com.google.common.base.Utf8;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.mimecast.external.model.LogsResult;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastConfigRequest;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastContentType;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastUtils;
import org.zennoren.enterprise.integrations.services.RawManagementApi;
import org.zennoren.enterprise.integrations.services.RetrofitHTTPCall;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class MimecastClient {
    private static final Logger LOG = LoggerFactory.getLogger(MimecastClient.class);

    private static final String NONE = "<none>";
    private static final String INPUT_NAME = "Mimecast";

    private final RawManagementApi rawRestApi;
    private final InputFailureRecorder failureRecorder;
    /**
     * Passed unchanged to RetrofitHTTPCall.doCall on every page request.
     */
    private final boolean enableRetries;
    private final MimecastConfigRequest configRequest;

    /**
     * Package-private, so code outside this package gets clients through
     * MimecastClientFactory.getClient.
     */
    MimecastClient(RawManagementApi rawRestApi, MimecastConfigRequest configRequest, boolean enableRetries, InputFailureRecorder failureRecorder) {
        this.rawRestApi = rawRestApi;
        this.configRequest = configRequest;
        this.enableRetries = enableRetries;
        this.failureRecorder = failureRecorder;
    }

    /**
     * Blocks until all pages are read or something fails. Any exception in the loop, including a
     * non-2xx response, leaves as a RuntimeException that carries the original message. Records
     * already given to messageHandler before a failure stay delivered.
     */
    public LogsResult fetchLogs(DateTime startTime, DateTime endTime, MimecastContentType contentType, Consumer<RawMessage> messageHandler) throws Exception {
        LOG.debug("Fetching logs for Mimecast input");

        AtomicInteger totalProcessRecords = new AtomicInteger();

        // guid, date and the signature built from them are made once and reused for every page.
        // The same date string goes into the signature and into the request, so the two always
        // match.
        String guid = UUID.randomUUID().toString();
        String date = Tools.nowUTC().toString(MimecastClientFactory.DATE_FORMAT);
        String signature = MimecastUtils.generateSignature(contentType.apiString(), guid, date,
                configRequest.secretKey(), configRequest.appKey());
        String authorizationToken = MimecastUtils.generateAuthorizationToken(configRequest.accessKey(), signature);

        totalProcessRecords.set(0);

        String baseUrl = configRequest.baseUrl();
        String fullApiUrl = baseUrl.concat(contentType.apiString());
        // A null pageToken means the first page. latestTimestamp stays null until some page yields
        // a timestamp.
        String pageToken = null;
        DateTime latestTimestamp = null;

        try {
            do {

                // The body is rebuilt for each page because the page token changes. A Supplier is
                // passed rather than a Call so that a fresh Call can be made each time it is
                // invoked, since a Retrofit Call executes only once.
                String requestBody = MimecastClient.this.generateRequestBody(contentType, startTime, endTime, pageToken);
                Supplier<Call<JsonNode>> call = () -> MimecastClient.this.rawRestApi.getMimecastLogs(
                        fullApiUrl,
                        authorizationToken,
                        guid,
                        configRequest.appId(),
                        date,
                        requestBody
                );
                Response<JsonNode> response = RetrofitHTTPCall.doCall(
                        call,
                        enableRetries,
                        failureRecorder,
                        INPUT_NAME
                );

                if (response.isSuccessful()) {
                    JsonNode records = extractLogsFromResponse(response.body(), contentType);
                    // path() gives a missing node for an absent key, and that counts as empty too.
                    // So an unexpected response shape ends the fetch with the count so far and
                    // requests no further pages.
                    if (records.isEmpty()) {
                        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
                    }

                    // An array holds many records; any other node is treated as one record object.
                    if (records.isArray()) {
                        for (JsonNode record : records) {
                            // The size is measured before log_content_type is added, so it
                            // reflects the record as received and re-serialized, not the enlarged
                            // message.
                            int originalSize = Utf8.encodedLength(record.toString());
                            MimecastClient.this.injectContentType(contentType, record);
                            RawMessage raw = new RawMessage(record.toString().getBytes(StandardCharsets.UTF_8));
                            raw.setInputMessageSize(originalSize);
                            messageHandler.accept(raw);
                            totalProcessRecords.incrementAndGet();
                        }
                    } else {
                        int originalSize = Utf8.encodedLength(records.toString());
                        MimecastClient.this.injectContentType(contentType, records);
                        RawMessage raw = new RawMessage(records.toString().getBytes(StandardCharsets.UTF_8));
                        raw.setInputMessageSize(originalSize);
                        messageHandler.accept(raw);
                        totalProcessRecords.incrementAndGet();
                    }

                    // Keeps the maximum across pages: if page one peaks at 10:05 and page two at
                    // 10:03, 10:05 stays. The null check on latestTimestamp comes first so that
                    // the first page sets the value without a comparison.
                    DateTime pageLatestTimestamp = MimecastClient.this.extractTimestampFromResponse(contentType, records);
                    boolean isPageTimeLater = pageLatestTimestamp != null && pageLatestTimestamp.isAfter(latestTimestamp);
                    if (latestTimestamp == null || isPageTimeLater) {
                        latestTimestamp = pageLatestTimestamp;

                    }
                    // A missing token node yields null, which ends the do-while.
                    pageToken = MimecastClient.this.extractPageTokenFromResponse(response.body(), contentType);
                } else {
                    try (ResponseBody errorBody = response.errorBody()) {
                        String failureMessage = StringUtils.f(
                                "Failed to refresh stream [%s]. Response code: [%s]. Error: [%s]",
                                contentType, response.code(), getError(errorBody)
                        );
                        // The input is flagged as failing before the throw, so the failure is
                        // recorded even though the catch below rewraps the exception.
                        failureRecorder.setFailing(
                                this.getClass(),
                                failureMessage
                        );
                        throw new IOException(failureMessage);
                    }

                }

            } while (pageToken != null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to process Mimecast logs." + e.getMessage());
        }

        return new LogsResult(totalProcessRecords.intValue(), computeLatestTimestamp(endTime, latestTimestamp));
    }

    /**
     * Falls back to endTime when no page gave a timestamp, for example with ARCHIVE_MESSAGE_VIEW,
     * whose extractor always returns null.
     */
    private static DateTime computeLatestTimestamp(DateTime endTime, DateTime latestTimestamp) {
        return latestTimestamp == null ? endTime : latestTimestamp;
    }

    /**
     * Returns the newest timestamp among the records, reading the field that each content type
     * uses. The pattern expects a numeric offset such as +0000 after the seconds. For an array the
     * loop keeps the maximum; with ARCHIVE_MESSAGE_VIEW every item gives null, so the result is
     * null.
     */
    public DateTime extractTimestampFromResponse(MimecastContentType contentType, JsonNode node) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

        if (node.isArray()) {
            DateTime maxDateTime = null;
            for (JsonNode item : node) {
                DateTime dateTime = switch (contentType) {
                    case ARCHIVE_MESSAGE_VIEW -> null;
                    case SEARCH, ARCHIVE_SEARCH -> formatter.parseDateTime(item.get("createTime").asText());
                    case AUDIT_EVENTS, DLP, TTP_IMPERSONATION_PROTECT -> formatter.parseDateTime(item.get("eventTime").asText());
                    case MESSAGE_RELEASE -> formatter.parseDateTime(item.get("released").asText());
                    case REJECTION -> formatter.parseDateTime(item.get("created").asText());
                    case TTP_ATTACHMENT_PROTECTION, TTP_URL -> formatter.parseDateTime(item.get("date").asText());
                };

                if (maxDateTime == null || dateTime.isAfter(maxDateTime)) {
                    maxDateTime = dateTime;
                }
            }
            return maxDateTime;
        } else {
            return switch (contentType) {
                case ARCHIVE_MESSAGE_VIEW -> null;
                case SEARCH, ARCHIVE_SEARCH -> formatter.parseDateTime(node.get("createTime").asText());
                case AUDIT_EVENTS, DLP, TTP_IMPERSONATION_PROTECT -> formatter.parseDateTime(node.get("eventTime").asText());
                case MESSAGE_RELEASE -> formatter.parseDateTime(node.get("released").asText());
                case REJECTION -> formatter.parseDateTime(node.get("created").asText());
                case TTP_ATTACHMENT_PROTECTION, TTP_URL -> formatter.parseDateTime(node.get("date").asText());
            };
        }
    }

    /**
     * records must be an ObjectNode. The cast lets the stream name be written into the record
     * itself, so each message carries its log_content_type.
     */
    private static void injectContentType(MimecastContentType contentType, JsonNode records) {
        ((ObjectNode) records).put("log_content_type", contentType.logValue());
    }

    /**
     * path() never returns null: an absent key gives a missing node, which fetchLogs treats as
     * empty. ARCHIVE_MESSAGE_VIEW and AUDIT_EVENTS take data itself, while the other types read a
     * list nested under data.
     */
    private JsonNode extractLogsFromResponse(JsonNode responseBody, MimecastContentType contentType) {
        return switch (contentType) {
            case ARCHIVE_MESSAGE_VIEW -> responseBody.path("data");
            case AUDIT_EVENTS -> responseBody.path("data");
            case DLP -> responseBody.path("data").path("dlpLogs");
            case ARCHIVE_SEARCH, SEARCH -> responseBody.path("data").path("logs");
            case TTP_IMPERSONATION_PROTECT -> responseBody.path("data").path("impersonationLogs");
            case MESSAGE_RELEASE -> responseBody.path("data").path("heldReleaseLogs");
            case REJECTION -> responseBody.path("data").path("rejections");
            case TTP_ATTACHMENT_PROTECTION -> responseBody.path("data").path("attachmentLogs");
            case TTP_URL -> responseBody.path("data").path("clickLogs");
            default -> throw new IllegalArgumentException("Unsupported content type: " + contentType);
        };
    }


    /**
     * The pagination key differs by content type: it is next for most types and pageToken for DLP,
     * MESSAGE_RELEASE and REJECTION. asText(null) returns null when the key is absent.
     */
    private String extractPageTokenFromResponse(JsonNode responseBody, MimecastContentType contentType) {
        return switch (contentType) {
            case ARCHIVE_MESSAGE_VIEW,
                 ARCHIVE_SEARCH,
                 AUDIT_EVENTS,
                 TTP_ATTACHMENT_PROTECTION,
                 TTP_IMPERSONATION_PROTECT,
                 TTP_URL,
                 SEARCH -> responseBody.path("meta").path("pagination").path("next").asText(null);
            case DLP,
                 MESSAGE_RELEASE,
                 REJECTION -> responseBody.path("meta").path("pagination").path("pageToken").asText(null);
        };
    }


    private static String getError(ResponseBody errorBody) {
        try {
            return errorBody == null ? NONE : errorBody.string();
        } catch (IOException e) {
            return NONE;
        }
    }


    /**
     * Builds meta.pagination with a pageSize of 1000 and an optional pageToken, plus a data list
     * holding exactly one item. Dates use the same offset pattern as the timestamp parser. For
     * example, ARCHIVE_SEARCH on its first page yields pagination with only pageSize and data with
     * one empty object. Key order follows HashMap and is not fixed.
     */
    private String generateRequestBody(MimecastContentType contentType, DateTime startDate, DateTime endDate, String pageToken) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        String isoStartDate = startDate.toString(formatter);
        String isoEndDate = endDate.toString(formatter);

        Map<String, Object> requestBody = Maps.newHashMap();
        Map<String, Object> pagination = Maps.newHashMap();
        Map<String, Object> meta = Maps.newHashMap();
        pagination.put("pageSize", 1000);
        // An empty token is treated like no token, so the request carries none.
        if (pageToken != null && !pageToken.isEmpty()) {
            pagination.put("pageToken", pageToken);
        }
        meta.put("pagination", pagination);
        requestBody.put("meta", meta);

        List<Map<String, Object>> data = Lists.newArrayList();
        Map<String, Object> dataItem = Maps.newHashMap();

        // Each content type names its date range keys differently. ARCHIVE_SEARCH sends no range
        // at all, and startDate and endDate go unused for it.
        switch (contentType) {
            case ARCHIVE_MESSAGE_VIEW, SEARCH, MESSAGE_RELEASE, REJECTION -> {
                dataItem.put("start", isoStartDate);
                dataItem.put("end", isoEndDate);
            }
            case ARCHIVE_SEARCH -> {
                // No date range in the request data
            }
            case AUDIT_EVENTS -> {
                dataItem.put("startDateTime", isoStartDate);
                dataItem.put("endDateTime", isoEndDate);
            }
            case DLP, TTP_IMPERSONATION_PROTECT, TTP_ATTACHMENT_PROTECTION, TTP_URL -> {
                dataItem.put("from", isoStartDate);
                dataItem.put("to", isoEndDate);
            }
            default -> {
                throw new IllegalArgumentException("Unsupported content type: " + contentType);
            }
        }
        data.add(dataItem);
        requestBody.put("data", data);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to generate request body", e);
        }
    }
}
