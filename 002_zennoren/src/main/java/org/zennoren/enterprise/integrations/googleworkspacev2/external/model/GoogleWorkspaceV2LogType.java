/*
 * A fixed set of Workspace applications, each with a label for people and the name placed in the
 * Reports API request path. The two can differ: DEVICE uses mobile, and GPLUS uses gplus under the
 * label Currents.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2.external.model;

/** The Google Workspace applications whose activities the Reports API gives: label and API name. */
public enum GoogleWorkspaceV2LogType {
    DRIVE("Drive", "drive"),
    ADMIN("Admin", "admin"),
    LOGIN("Login", "login"),
    TOKEN("OAuth Token", "token"),
    CHAT("Chat", "chat"),
    DEVICE("Devices", "mobile"),
    CALENDAR("Calendar", "calendar"),
    CHROME("Chrome", "chrome"),
    CLASSROOM("Classroom", "classroom"),
    SAML("SAML", "saml"),
    USER_ACCOUNTS("User Accounts", "user_accounts"),
    VOICE("Voice", "voice"),
    GPLUS("Currents", "gplus"),
    GMAIL("Gmail", "gmail"),
    MEET("Meet", "meet"),
    GROUPS("Groups", "groups");

    private final String displayString;
    private final String apiString;

    GoogleWorkspaceV2LogType(String displayString, String apiString) {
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
