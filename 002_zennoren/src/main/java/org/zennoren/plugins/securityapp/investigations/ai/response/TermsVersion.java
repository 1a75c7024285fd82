/*
 * Holds one terms-and-conditions version with its date and full text.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

public record TermsVersion(String version, String date, String text) {
}
