/*
 * Holds fixed license path names and entitlement keys, some as strings, some as URIs and some in
 * both forms.
 */
package org.zennoren.plugins.license.api;

import java.net.URI;

public class LicenseConstants {
    /**
     * Private, so the class serves only as a holder of constants.
     */
    private LicenseConstants() {}

    /**
     * Where one path has both a string and a URI constant, both are built from the same literal
     * and must be changed together.
     */
    public static final String LICENSE_ENTERPRISE = "/license/enterprise";
    public static final URI LICENSE_ENTERPRISE_URI = URI.create("/license/enterprise");
    public static final String LICENSE_ENTERPRISE_LOOKUP_TABLE = "/license/enterprise/lookuptable";
    public static final String LICENSE_ENTERPRISE_ILLUMINATE = "/license/enterprise/illuminate";
    public static final String LICENSE_ENTERPRISE_FORWARDER = "/license/enterprise/forwarder";
    public static final String LICENSE_ENTERPRISE_ARCHIVE = "/license/enterprise/archive";
    public static final URI LICENSE_ENTERPRISE_ARCHIVE_URI = URI.create("/license/enterprise/archive");
    public static final String LICENSE_ENTERPRISE_REPORT = "/license/enterprise/report";
    public static final URI LICENSE_ENTERPRISE_REPORT_URI = URI.create("/license/enterprise/report");
    /**
     * These paths exist only in URI form.
     */
    public static final URI LICENSE_ENTERPRISE_TEAMS_URI = URI.create("/license/enterprise/teams");
    public static final URI LICENSE_ENTERPRISE_SCHEDULER_URI = URI.create("/license/enterprise/scheduler");
    public static final URI LICENSE_ENTERPRISE_FAILURES_URI = URI.create("/license/enterprise/failures");
    public static final URI LICENSE_ENTERPRISE_EVENTS_URI = URI.create("/license/enterprise/events");
    public static final URI LICENSE_ENTERPRISE_CUSTOMIZATION_URI = URI.create("/license/enterprise/customization");
    public static final URI LICENSE_ENTERPRISE_AUDITLOG_URI = URI.create("/license/enterprise/auditlog");
    public static final URI LICENSE_ENTERPRISE_INTEGRATIONS_URI = URI.create("/license/enterprise/integrations");
    public static final String LICENSE_SECURITY = "/license/security";
    public static final URI LICENSE_SECURITY_URI = URI.create("/license/security");
    public static final URI LICENSE_ANOMALY_URI = URI.create("/license/anomaly");

    /**
     * Entitlement keys: "traffic" is a bare name rather than a path, while the enterprise and
     * security keys hold the same values as LICENSE_ENTERPRISE and LICENSE_SECURITY.
     */
    public static final String LICENSE_ENTITLEMENT_TRAFFIC = "traffic";
    public static final String LICENSE_ENTITLEMENT_ENTERPRISE = "/license/enterprise";
    public static final String LICENSE_ENTITLEMENT_SECURITY = "/license/security";
}
