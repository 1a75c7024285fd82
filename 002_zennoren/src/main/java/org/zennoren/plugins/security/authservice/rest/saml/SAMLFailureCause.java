/*
 * Carries a SAML failure with a required non-blank message and an optional status code; Jackson
 * omits the code when it is null.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.annotation.Nullable;

import org.graylog2.shared.utilities.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record SAMLFailureCause(String message, @Nullable Integer statusCode) {
    public SAMLFailureCause {
        StringUtils.requireNonBlank(message, "message can't be blank");
    }
}
