/*
 * Pulls Google Workspace audit activity from the Admin SDK Reports API and turns each activity
 * into a Jackson JsonNode. The constructor builds one Reports service from the given credentials
 * and root URL. fetchLogs then pages through the activity list for one log type and hands each
 * activity's string form to appendToList. appendToList parses that string and adds the result to
 * the listLogs field. That field is the state the two methods share, and fetchLogs replaces it on
 * every call.
 */
package org.zennoren.enterprise.integrations.googleworkspace.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.admin.reports.Reports;
import com.google.api.services.admin.reports.model.Activities;
import com.google.api.services.admin.reports.model.Activity;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty.APPLICATION_NAME;
import static org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty.USER_KEY;

public class WorkspaceClient {

    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceClient.class);

    Reports service;
    ObjectMapper objectMapper;
    /**
     * Result list for the current fetchLogs call; it is null until fetchLogs first runs, so
     * calling appendToList before that throws NullPointerException.
     */
    private List<JsonNode> listLogs;
    private GoogleCredentials credentials;

    public WorkspaceClient(final GoogleCredentials credentials, @Nullable final String rootUrl) {
        this.credentials = credentials;
        this.objectMapper = new ObjectMapper();
        // A null rootUrl falls back to the library's default Reports root URL, which is what
        // happens when the factory has no override configured.
        this.service = new Reports.Builder(new NetHttpTransport(), new GsonFactory(), new HttpCredentialsAdapter(credentials))
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(rootUrl == null ? Reports.DEFAULT_ROOT_URL : rootUrl)
                .build();
    }

    public List<JsonNode> fetchLogs(final WorkspaceLogType logType,
                                    @Nullable final DateTime startTime,
                                    @Nullable final DateTime endTime) throws Exception {

        // A fresh list per call means a list returned by an earlier call is left untouched by
        // later calls.
        listLogs = new ArrayList<>();
        List<Activity> activities = new ArrayList<>();
        String pageToken = null;
        // Pages until the API returns no next page token, starting with a null token. An absent
        // start or end time is sent as null so no bound is set on that side, and a present one is
        // sent as Joda's ISO 8601 text.
        do {
            Activities result = service.activities()
                    .list(USER_KEY, logType.apiString())
                    .setStartTime(startTime == null ? null : startTime.toString())
                    .setEndTime(endTime == null ? null : endTime.toString())
                    .setPageToken(pageToken)
                    .execute();
            // A page can come back without items, so null is skipped rather than handed to addAll.
            if (result.getItems() != null) {
                activities.addAll(result.getItems());
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        if (activities == null || activities.size() == 0) {
            LOG.debug("No reports found for the given interval [{}], [{}]", startTime, endTime);
        } else {
            for (Activity activity : activities) {
                // Each activity's string form is parsed as JSON; a parse failure ends the whole
                // call with IOException and no partial list is returned.
                appendToList(activity.toString());
            }
        }
        return listLogs;
    }

    public void appendToList(final String fetchedLogs) throws IOException {
        final JsonNode jsonNode = objectMapper.readTree(fetchedLogs);

        listLogs.add(jsonNode);
    }
}
