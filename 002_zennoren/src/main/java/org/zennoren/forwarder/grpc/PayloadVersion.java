/*
 * Lists the payload formats the converter understands and maps each one to the text specifier that
 * names it.
 */
package org.zennoren.forwarder.grpc;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PayloadVersion {
    V1("v1");

    //Keep the current payload version as the default
    public static PayloadVersion CURRENT = V1;

    /**
     * Keyed by toString(), which returns the specifier, so "v1" maps to V1. Lookups are exact and
     * case-sensitive, and unknown text yields an empty Optional.
     */
    private static final Map<String, PayloadVersion> specifierToEnum =
                Stream.of(PayloadVersion.values())
                        .collect(Collectors.toMap(Object::toString, Function.identity()));

    public static Optional<PayloadVersion> fromSpecifier(String specifier) {
        return Optional.ofNullable(specifierToEnum.get(specifier));
    }

    private String specifier;

    PayloadVersion(String specifier) {
        this.specifier = specifier;
    };

    @Override
    public String toString() {
        return this.specifier;
    }
}
