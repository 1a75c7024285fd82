/*
 * Holds shared string constants for CrowdStrike requests: a logs label, the OAuth token path, an
 * app id, a JSON content type and an offset query fragment.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external.model;

public class CrowdStrikeEndpoints {

    public static String CROWDSTRIKE_LOGS = "CrowdStrike_logs";

    public static final String AUTH_EXTENSION = "/oauth2/token";
    public static final String APP_ID = "graylog";
    public static final String CROWDSTRIKE_CONTENT_TYPE = "application/json";
    public static final String OFFSET = "&offset=";
}
