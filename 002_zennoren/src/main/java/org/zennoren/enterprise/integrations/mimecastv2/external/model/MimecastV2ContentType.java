/*
 * Lists the log categories that can be pulled. Each category is paired with a label for display
 * and the API path used to request it, and logValue gives the constant name in lower case.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external.model;

import java.util.Locale;

public enum MimecastV2ContentType {
    ARCHIVE_MESSAGE_VIEW("Archive Message View", "/api/archive/get-view-logs"),
    ARCHIVE_SEARCH("Archive Search", "/api/archive/get-archive-search-logs"),
    AUDIT_EVENTS("Audit Events", "/api/audit/get-audit-events"),
    DLP("DLP", "/api/dlp/get-logs"),
    MESSAGE_RELEASE("Message Release", "/api/gateway/get-held-release-logs"),
    REJECTION("Rejection", "/api/gateway/get-rejections"),
    SEARCH("Search", "/api/archive/get-search-logs"),
    TTP_ATTACHMENT_PROTECTION("TTP Attachment Protection", "/api/ttp/attachment/get-logs"),
    TTP_IMPERSONATION_PROTECT("TTP Impersonation Protect", "/api/ttp/impersonation/get-logs"),
    TTP_URL("TTP Url", "/api/ttp/url/get-logs")
    ;

    private final String displayString;
    private final String apiString;

    MimecastV2ContentType(final String displayString, final String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

    /**
     * The constant name is lower-cased with a fixed locale so the result does not depend on the
     * default locale. For example, TTP_URL gives ttp_url.
     */
    public String logValue() {
        return this.toString().toLowerCase(Locale.US);
    }
}
