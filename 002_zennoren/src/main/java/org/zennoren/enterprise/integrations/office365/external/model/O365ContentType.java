/*
 * Lists the five content types, each with a label for people and the name the API uses; the
 * resource lists them in declaration order.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

/** The Office 365 Management Activity API content types: label and API name. */
public enum O365ContentType {
    AZURE_ACTIVE_DIRECTORY("Azure Active Directory", "Audit.AzureActiveDirectory"),
    EXCHANGE("Exchange", "Audit.Exchange"),
    SHAREPOINT("SharePoint", "Audit.SharePoint"),
    GENERAL("General", "Audit.General"),
    DLP("DLP", "DLP.All");

    private final String displayString;
    /**
     * Sent as the contentType parameter and given to the transport as each type's name in the log
     * types setting.
     */
    private final String apiString;

    O365ContentType(String displayString, String apiString) {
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
