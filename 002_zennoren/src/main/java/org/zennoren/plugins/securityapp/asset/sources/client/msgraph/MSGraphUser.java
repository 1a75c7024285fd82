/*
 * Jackson-mapped record for one Graph user from the users endpoint, holding identity and contact
 * fields; unknown JSON properties are ignored and any absent property leaves its component null.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSGraphUser(
        @JsonProperty(FIELD_ID) String id,
        @JsonProperty(FIELD_DISPLAY_NAME) String displayName,
        @JsonProperty(FIELD_GIVEN_NAME) String givenName,
        @JsonProperty(FIELD_SURNAME) String surname,
        @JsonProperty(FIELD_USER_PRINCIPAL_NAME) String userPrincipalName,
        @JsonProperty(FIELD_JOB_TITLE) String jobTitle,
        @JsonProperty(FIELD_MAIL) String mail
) {
    /**
     * These constants are the exact Graph JSON keys that the components bind to, so they must
     * match the service's spelling rather than the Java names.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_DISPLAY_NAME = "displayName";
    private static final String FIELD_GIVEN_NAME = "givenName";
    private static final String FIELD_SURNAME = "surname";
    private static final String FIELD_USER_PRINCIPAL_NAME = "userPrincipalName";
    private static final String FIELD_JOB_TITLE = "jobTitle";
    private static final String FIELD_MAIL = "mail";
}
