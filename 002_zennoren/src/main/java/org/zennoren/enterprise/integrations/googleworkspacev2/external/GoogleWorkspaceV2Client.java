package org.zennoren.enterprise.integrations.googleworkspacev2.external;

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

import org.zennoren.enterprise.integrations.googleworkspacev2.external.model.GoogleWorkspaceV2LogType;
import org.joda.time.DateTime;

/**
 * Reads the activities of one Workspace application in a time window from the Admin SDK Reports
 * API, page by page.
 */
public class GoogleWorkspaceV2Client {
    private static final String ALL_USERS = "all";
    private final Reports service;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public GoogleWorkspaceV2Client(GoogleCredentials credentials, String rootUrl) {
        final Reports.Builder builder = new Reports.Builder(new NetHttpTransport(), new GsonFactory(), new HttpCredentialsAdapter(credentials))
                .setApplicationName("Google Workspace");
        if (rootUrl != null && !rootUrl.isBlank()) {
            builder.setRootUrl(rootUrl.endsWith("/") ? rootUrl : rootUrl + "/");
        }
        this.service = builder.build();
    }

    public List<JsonNode> fetchLogs(GoogleWorkspaceV2LogType logType, DateTime startTime, DateTime endTime) throws IOException {
        final List<JsonNode> logs = new ArrayList<>();
        String pageToken = null;
        do {
            final Activities page = service.activities().list(ALL_USERS, logType.apiString())
                    .setStartTime(startTime.toString())
                    .setEndTime(endTime.toString())
                    .setPageToken(pageToken)
                    .execute();
            if (page.getItems() != null) {
                for (Activity activity : page.getItems()) {
                    logs.add(objectMapper.readTree(activity.toString()));
                }
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null && !pageToken.isEmpty());
        return logs;
    }
}
