/*
 * Response body that lists error messages under the JSON key errors.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record BulkCategoryResponse(@JsonProperty("errors") List<String> errors) {
}
