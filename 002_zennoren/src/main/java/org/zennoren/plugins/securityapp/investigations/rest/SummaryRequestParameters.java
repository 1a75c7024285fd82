package org.zennoren.plugins.securityapp.investigations.rest;

import java.util.List;

/**
 * The nested parameters are boxed, so each one, and aiParameters itself, is null when the request
 * omits it.
 */
public record SummaryRequestParameters(String template, String prompt, String model, List<String> logs,
                                       List<String> events, boolean invalidateCachedSummary,
                                       AIParameters aiParameters) {

    /**
     * LLM configuraton parameters
     *
     * @param maxGenLength the maximum length of the generated response
     * @param temperature  the "creativity" of the generated response
     * @param topP         the top probability
     */
    public record AIParameters(Integer maxGenLength, Float temperature, Float topP) {
    }

}
