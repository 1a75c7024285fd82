/*
 * Wraps a list of consents and picks the terms version they point to; that helper is left out of
 * JSON output.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ConsentsListResponse(List<Consent> consents) {

    @JsonIgnore
    public Optional<String> latestVersion() {
        if (consents() == null || consents().isEmpty()) {
            return Optional.empty();
        }

        return consents().stream()
                .filter(Objects::nonNull)
                .filter(consent -> consent.termsVersion() != null)
                .filter(consent -> !consent.termsVersion().isEmpty())
                .map(Consent::termsVersion)
                .filter(version -> {
                    try {
                        Double.parseDouble(version);
                        return true;
                    } catch (NumberFormatException nex) {
                        return false;
                    }
                })
                .max(Comparator.comparing(Double::valueOf))
                .or(() -> Optional.ofNullable(consents().get(consents().size() - 1)).map(Consent::termsVersion));
    }
}
