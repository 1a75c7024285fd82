/*
 * Groups assets into new, updated, unchanged and removed lists as the outcome of a merge.
 */
package org.zennoren.plugins.securityapp.asset;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

public record MergeResults(
        List<AssetDto> newAssets,
        List<AssetDto> updatedAssets,
        List<AssetDto> unchangedAssets,
        List<AssetDto> removedAssets) {
}
