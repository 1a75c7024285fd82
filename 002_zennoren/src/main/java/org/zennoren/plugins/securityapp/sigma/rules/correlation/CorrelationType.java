package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.util.Locale;

/**
 * The Sigma correlation types. In a rule source they are written in lower case, e.g.
 * "event_count"; stored rules keep the constant name.
 */
public enum CorrelationType {
    EVENT_COUNT,
    VALUE_COUNT,
    TEMPORAL,
    TEMPORAL_ORDERED;

    /**
     * The type for its name in a rule source, in any case; throws IllegalArgumentException for an
     * unknown name.
     */
    public static CorrelationType fromSource(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    public boolean isTemporal() {
        return this == TEMPORAL || this == TEMPORAL_ORDERED;
    }
}
