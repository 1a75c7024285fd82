/*
 * Collects every log event of one content type in a time window by POSTing to the events endpoint
 * in a loop and following the cursor that each page returns. The first request sends start and end
 * times, and each later one sends only the cursor. Items from all pages go into a single list. A
 * non-success status marks the input as failing through the shared recorder and ends the fetch.
 * Pages already gathered are still returned. The client keeps no state between fetches except the
 * prebuilt auth header and the base URL.
 */
package org.zennoren.enterprise.integrations.onepassword.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.onepassword.external.model.OnePasswordContentType;
import org.zennoren.enterprise.integrations.onepassword.external.model.OnePasswordProperty;
import org.zennoren.enterprise.integrations.services.RetrofitHTTPCall;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class OnePasswordClient {

    private static final Logger LOG = LoggerFactory.getLogger(OnePasswordClient.class);
    private static final String INPUT_NAME = "1Password Log Events";

    private final OnePasswordApi rawOnePasswordApi;
    private final String authHeader;
    private final String baseUrl;
    private final InputFailureRecorder inputFailureRecorder;

    public OnePasswordClient(OnePasswordApi rawOnePasswordApi,
                             String apiToken,
                             String baseUrl,
                             InputFailureRecorder inputFailureRecorder) {
        this.rawOnePasswordApi = rawOnePasswordApi;
        // The header is built once and reused on every page request. A token "abc" becomes "Bearer
        // abc", since the prefix already ends with a space.
        this.authHeader = OnePasswordProperty.BEARER_STRING + apiToken;
        this.baseUrl = baseUrl;
        this.inputFailureRecorder = inputFailureRecorder;
    }

    public List<JsonNode> fetchContent(OnePasswordContentType contentType,
                                       DateTime startTime,
                                       DateTime endTime) {
        List<JsonNode> alertResults = new ArrayList<>();
        // An empty cursor marks the first page, so buildRequestBody sends the time window instead
        // of a cursor.
        String cursor = "";
        // Plain concatenation, so baseUrl must end with "/". For example, a base ending in "/"
        // plus "api/v2/auditevents" gives the full events path.
        String apiUrl = baseUrl + contentType.apiString();

        // To handle pagination -- We need to call the API in a loop until we finish fetching all items
        while (true) {
            // The body is rebuilt on every pass because the cursor changes. It is declared inside
            // the loop so the lambda below can capture it, which the reassigned cursor variable
            // could not be.
            Map<String, String> requestBody = buildRequestBody(startTime, endTime, cursor);

            Response<JsonNode> response = RetrofitHTTPCall.doCall(
                    () -> rawOnePasswordApi.fetchOnePasswordLogs(authHeader, apiUrl, requestBody),
                    false,
                    inputFailureRecorder,
                    INPUT_NAME
            );

            if (!response.isSuccessful()) {
                // Try-with-resources closes the error body whether or not reading it succeeds.
                try (final ResponseBody errorBody = response.errorBody()) {
                    final String errMsg = errorBody == null ? OnePasswordProperty.NO_ERRORS : errorBody.string();
                    inputFailureRecorder.setFailing(
                            getClass(),
                            StringUtils.f("Failed to refresh stream [%s]. Response code: [%s]. Error: [%s]", contentType, response.code(), errMsg)
                    );
                } catch (Exception e) {
                    LOG.error("Error reading error body from 1Password API: {}: {}", e.getMessage(), e);
                }
                // Items from earlier successful pages are returned rather than discarded.
                return alertResults;
            }

            JsonNode body = response.body();
            // A body that is null or has no items field ends pagination, even if it carries a
            // cursor.
            if (body != null && body.has(OnePasswordProperty.ITEMS)) {
                JsonNode items = body.get(OnePasswordProperty.ITEMS);
                addResults(items, alertResults);

                JsonNode hasMoreNode = body.get(OnePasswordProperty.HAS_MORE);
                if (hasMoreNode != null && hasMoreNode.asBoolean()) {
                    JsonNode cursorNode = body.get(OnePasswordProperty.CURSOR);
                    // A missing or empty cursor stops the loop. Sending an empty cursor would make
                    // buildRequestBody fall back to the time window and fetch the first page
                    // again.
                    if (cursorNode != null && !cursorNode.asText().isEmpty()) {
                        cursor = cursorNode.asText();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                LOG.warn("Empty or invalid response body received from 1Password API.");
                break;
            }
        }
        return alertResults;
    }

    /**
     * The cursor and the time window are mutually exclusive. Times are written with
     * DateTime.toString in ISO-8601 form, and startTime and endTime must be non-null only when the
     * cursor is null or empty.
     */
    public Map<String, String> buildRequestBody(DateTime startTime, DateTime endTime, String cursor) {

        Map<String, String> requestBody = new HashMap<>();
        if (cursor != null && !cursor.isEmpty()) {
            requestBody.put(OnePasswordProperty.CURSOR, cursor);
        } else {
            requestBody.put(OnePasswordProperty.START_TIME, startTime.toString());
            requestBody.put(OnePasswordProperty.END_TIME, endTime.toString());
        }
        return requestBody;
    }

    /**
     * If items is not an array, nothing is added and only a warning is logged. The caller still
     * follows has_more, so later pages are still read.
     */
    private void addResults(JsonNode results, List<JsonNode> alertResults) {
        if (results != null && results.isArray()) {
            for (JsonNode logEntry : results) {
                alertResults.add(logEntry);
            }
        } else {
            LOG.warn("Unexpected format for items in response");
        }
    }
}
