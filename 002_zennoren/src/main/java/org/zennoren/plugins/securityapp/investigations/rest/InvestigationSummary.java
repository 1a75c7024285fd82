/*
 * Holds a summary text together with the optional template and model that produced it; the
 * one-argument constructor leaves both empty.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import java.util.Optional;

public record InvestigationSummary(String summary, Optional<String> template, Optional<String> model) {
    public InvestigationSummary(String summary) {
        this(summary, Optional.empty(), Optional.empty());
    }

    /**
     * A null template or model in the parameters becomes Optional.empty().
     */
    public InvestigationSummary(String summary, SummaryRequestParameters summaryRequestParameters) {
        this(
            summary,
            Optional.ofNullable(summaryRequestParameters.template()),
            Optional.ofNullable(summaryRequestParameters.model())
        );
    }
}
