package org.zennoren.enterprise.integrations.symantecedr.external.model;

/** Names of the Symantec EDR API and the OAuth replies the integrations read. */
public class SymantecEDRProperty {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String VALID_RESULT = "{\"result\":\"valid\"}";
    public static final String EVENTS_PATH = "atpapi/v2/events";
    public static final String RESULT = "result";
    public static final String NEXT = "next";
}
