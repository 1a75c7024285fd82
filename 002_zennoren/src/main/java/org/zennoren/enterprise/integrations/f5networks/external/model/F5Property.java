/*
 * Collects shared string constants for F5 requests and parsing: request fragments, login and token
 * field names, a validity response body, a date pattern and a boot marker.
 */
package org.zennoren.enterprise.integrations.f5networks.external.model;

public class F5Property {
    public static String SYSLOG = "\nSys::Log\n";
    public static String RANGE = "range,";
    public static String LIMIT = ",lines,1000";

    public static String USER_NAME = "username";
    public static String PASSWORD = "password";
    public static String LOGIN_PROVIDER_NAME = "loginProviderName";

    public static String TOKEN = "token";
    public static String TIMEOUT = "timeout";

    public static String VALID_RESULT = "{\"result\":\"valid\"}";
    /**
     * 'T' and 'Z' are quoted as literals, so Z is matched as a plain character, not read as a zone
     * offset.
     */
    public static String F5_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String F5_BOOT_MARKER = "  boot_marker";

    public static final int TIMESTAMP = 1;

}
