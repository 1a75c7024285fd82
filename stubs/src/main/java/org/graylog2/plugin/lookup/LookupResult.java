// Stand-in for the host server's lookup result: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The value found for a key: a single value, a map of values, or none; or an error. */
public final class LookupResult {
    private static final long NO_TTL = Long.MAX_VALUE;

    private final Object singleValue;
    private final Map<Object, Object> multiValue;
    private final boolean hasError;
    private final long cacheTTL;

    private final List<String> stringListValue;

    private LookupResult(Object singleValue, Map<Object, Object> multiValue, boolean hasError, long cacheTTL) {
        this(singleValue, multiValue, null, hasError, cacheTTL);
    }

    private LookupResult(Object singleValue, Map<Object, Object> multiValue, List<String> stringListValue, boolean hasError, long cacheTTL) {
        this.singleValue = singleValue;
        this.multiValue = multiValue;
        this.stringListValue = stringListValue;
        this.hasError = hasError;
        this.cacheTTL = cacheTTL;
    }

    /** The list of strings a key holds; empty when it holds none. */
    public List<String> stringListValue() {
        return stringListValue == null ? Collections.emptyList() : stringListValue;
    }

    public static LookupResult empty() {
        return new LookupResult(null, Collections.emptyMap(), false, NO_TTL);
    }

    public static LookupResult withError() {
        return new LookupResult(null, Collections.emptyMap(), true, NO_TTL);
    }

    public static LookupResult multi(CharSequence singleValue, Map<Object, Object> multiValue) {
        return new LookupResult(singleValue == null ? null : singleValue.toString(), multiValue, false, NO_TTL);
    }

    public static Builder withoutTTL() {
        return new Builder();
    }

    public Object singleValue() {
        return singleValue;
    }

    public Map<Object, Object> multiValue() {
        return multiValue;
    }

    public boolean hasError() {
        return hasError;
    }

    public long cacheTTL() {
        return cacheTTL;
    }

    public boolean isEmpty() {
        return singleValue == null && (multiValue == null || multiValue.isEmpty()) && (stringListValue == null || stringListValue.isEmpty());
    }

    @Override
    public String toString() {
        // This stub leaves out stringListValue and cacheTTL, whereas the real result's string form
        // lists all of its properties.
        return "LookupResult{singleValue=" + singleValue + ", multiValue=" + multiValue + ", hasError=" + hasError + "}";
    }

    public static final class Builder {
        private Object singleValue;
        private Map<Object, Object> multiValue = Collections.emptyMap();

        public Builder single(Object singleValue) {
            this.singleValue = singleValue;
            return this;
        }

        public Builder multiValue(Map<Object, Object> multiValue) {
            this.multiValue = multiValue;
            return this;
        }

        private List<String> stringListValue;

        public Builder stringListValue(List<String> stringListValue) {
            this.stringListValue = stringListValue;
            return this;
        }

        /**
         * Every result built by this stub has no error and the NO_TTL cache time, whereas the real
         * builder also lets hasError and cacheTTL be set.
         */
        public LookupResult build() {
            return new LookupResult(singleValue, multiValue, stringListValue, false, NO_TTL);
        }
    }
}
