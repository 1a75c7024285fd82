package org.zennoren.plugins.securityapp.asset.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Read from {"asset_ids": [...], "categories": [...]}: the categories to add to each listed asset.
 */
public record BulkCategoryRequest(@JsonProperty("asset_ids") List<String> assetIds,
                                  @JsonProperty("categories") List<String> categories) {
}
