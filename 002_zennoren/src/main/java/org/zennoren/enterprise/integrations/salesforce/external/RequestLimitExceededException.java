/*
 * Checked exception with a fixed message for the REQUEST_LIMIT_EXCEEDED case, which
 * SalesforceClient excludes from retries.
 */
package org.zennoren.enterprise.integrations.salesforce.external;

/**
 * Exception thrown when the API responds with REQUEST_LIMIT_EXCEEDED.
 */
public class RequestLimitExceededException extends Exception {
    public RequestLimitExceededException() {
        super("The daily total Salesforce API request limit has been exceeded [REQUEST_LIMIT_EXCEEDED]." +
                " Consider increasing the input polling interval, deselecting some content types, or contacting Salesforce to increase the limit.");
    }
}
