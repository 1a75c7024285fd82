package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a catalog namespace records about its tables, stored as the namespace's properties: the
 * backend that holds their data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NamespaceMetadata(@JsonProperty("backend_id") String backendId) {
}
