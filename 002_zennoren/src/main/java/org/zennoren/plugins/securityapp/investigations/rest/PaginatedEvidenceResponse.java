/*
 * Generic JSON wrapper pairing one page of elements with the PaginatedList pagination info that
 * describes that page.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.database.PaginatedList;

public record PaginatedEvidenceResponse<T>(@JsonProperty("elements") List<T> elements,
                                           @JsonProperty("pagination") PaginatedList.PaginationInfo pagination) {
}
