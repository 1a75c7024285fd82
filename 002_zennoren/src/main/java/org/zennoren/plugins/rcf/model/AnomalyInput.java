package org.zennoren.plugins.rcf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.Tools;

/**
 * Data suitable for input to an RCF detector
 * If doing shingling, this could be a shingle of input vectors
 */
public record AnomalyInput(@JsonProperty(FIELD_VECTOR) double[] vector,
                           @JsonProperty(FIELD_TIMESTAMP) long timestamp) {
    /**
     * JSON field names shared by the record component annotations above.
     */
    private static final String FIELD_VECTOR="vector";
    private static final String FIELD_TIMESTAMP="timestamp";

    /**
     * Stamps the input with the current UTC time in epoch milliseconds; use the two-argument form
     * to keep a timestamp of its own.
     */
    public AnomalyInput(final double[] vector) {
        this(vector, Tools.nowUTC().getMillis());
    }
}
