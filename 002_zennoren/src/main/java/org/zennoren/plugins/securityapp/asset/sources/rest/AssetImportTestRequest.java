package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendRequest;

/**
 * An import that is tried before it is saved.
 */
public record AssetImportTestRequest(@JsonProperty("asset_import_backend_configuration") AssetImportBackendRequest assetImportBackendConfiguration) {
}
