/*
 * Reports whether terms were accepted, with details and the terms version concerned.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

public record TermsAcceptanceResponse(boolean accepted,
                                      String acceptanceDetails,
                                      TermsVersion terms) {
}
