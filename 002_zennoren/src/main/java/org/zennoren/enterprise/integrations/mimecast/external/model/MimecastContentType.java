/*
 * Fixed list of the ten log types an input can read, each with a label for users and a request
 * path.
 */
package org.zennoren.enterprise.integrations.mimecast.external.model;

import java.util.Locale;

/** Each constant pairs the label shown to users with the API 1.0 path it reads logs from. */
public enum MimecastContentType {
    /**
     * Declaration order is the order in which the REST resource lists the types.
     */
    ARCHIVE_MESSAGE_VIEW("Archive Message View", "/api/archive/get-view-logs"),
    ARCHIVE_SEARCH("Archive Search", "/api/archive/get-archive-search-logs"),
    AUDIT_EVENTS("Audit Events", "/api/audit/get-audit-events"),
    DLP("DLP", "/api/dlp/get-logs"),
    MESSAGE_RELEASE("Message Release", "/api/gateway/get-held-release-logs"),
    REJECTION("Rejection", "/api/gateway/get-rejections"),
    SEARCH("Search", "/api/archive/get-search-logs"),
    TTP_ATTACHMENT_PROTECTION("TTP Attachment Protection", "/api/ttp/attachment/get-logs"),
    TTP_IMPERSONATION_PROTECT("TTP Impersonation Protect", "/api/ttp/impersonation/get-logs"),
    TTP_URL("TTP Url", "/api/ttp/url/get-logs");

    private final String displayString;
    /**
     * A path only, starting with /api/, with no host part.
     */
    private final String apiString;

    MimecastContentType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

    /** The value written to each record's log_content_type field, e.g. "ttp_url". */
    public String logValue() {
        return toString().toLowerCase(Locale.US);
    }
}
