package org.zennoren.enterprise.integrations.symantecedr.external.model;

/** Names of the Symantec EDR API and the OAuth replies the integrations read. */
public class SymantecEDRProperty {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String VALID_RESULT = "{\"result\":\"valid\"}";
    /** The events query: one path segment under EVENTS_BASE, as the API's path parameter takes one segment. */
    public static final String EVENTS_BASE = "atpapi/v2/";
    public static final String EVENTS_PATH = "events";
    public static final String RESULT = "result";
    public static final String NEXT = "next";
}
