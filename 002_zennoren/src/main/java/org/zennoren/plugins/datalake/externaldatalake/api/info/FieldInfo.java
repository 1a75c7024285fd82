/*
 * Describes a table field for JSON: its name, its Java class and how filtering on it is supported.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

import com.fasterxml.jackson.annotation.JsonProperty;

public record FieldInfo(
        @JsonProperty("field_name") String fieldName,
        @JsonProperty("class") Class<?> clazz,
        @JsonProperty("filtering") FilteringSupport filtering
) {}
