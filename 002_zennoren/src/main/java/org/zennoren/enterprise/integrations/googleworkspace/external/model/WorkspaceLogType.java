/*
 * Lists the log types this integration fetches, each pairing a human-readable label with the
 * application name that WorkspaceClient.fetchLogs puts into the activities list request.
 */
package org.zennoren.enterprise.integrations.googleworkspace.external.model;

public enum WorkspaceLogType {

    DRIVE_ACTIVITY_LOGS("Drive", "drive"),
    ADMIN_ACTIVITY_LOGS("Admin", "admin"),
    LOGIN_ACTIVITY_LOGS("Login", "login"),
    AUTHORIZATION_TOKEN_LOGS("Authorization Token", "token"),
    /**
     * Label and application name differ here: the request for this constant asks for "chat".
     */
    MESSAGE_TRACKING_LOGS("Message Tracking", "chat"),
    CALENDAR_ACTIVITY_LOGS("Calendar", "calendar");

    private final String displayString;
    private final String apiString;

    WorkspaceLogType(final String displayString, final String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }
}
