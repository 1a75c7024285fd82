package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field filter of a retrieval or a preview: the field and the value it must have. Several
 * filters are joined by the {@link Operator}.
 */
public record RetrievalFilter(@JsonProperty("field_name") String fieldName,
                              @JsonProperty("value") Object value) {

    public enum Operator {
        AND,
        OR
    }
}
