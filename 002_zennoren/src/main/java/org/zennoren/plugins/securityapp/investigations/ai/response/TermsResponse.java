/*
 * Wraps a list of terms versions and picks the latest one; that helper is left out of JSON output.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record TermsResponse(List<TermsVersion> terms) {
    @JsonIgnore
    public Optional<TermsVersion> latest() {
        if (terms() == null || terms().isEmpty()) {
            return Optional.empty();
        }

        // Only non-null entries whose version parses as a double count, compared numerically, so
        // ["1.0", "2.5", "draft"] yields 2.5; with none parseable the result is empty.
        return terms().stream()
                .filter(Objects::nonNull)
                .filter(t -> t.version() != null)
                .filter(t -> !t.version().isEmpty())
                .filter(t -> {
                    try {
                        Double.parseDouble(t.version());
                        return true;
                    } catch (NumberFormatException nex) {
                        return false;
                    }
                })
                .max(Comparator.comparing(t -> Double.valueOf(t.version())));
    }

}
