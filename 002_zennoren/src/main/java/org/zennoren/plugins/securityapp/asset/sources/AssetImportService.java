/*
 * Runs asset imports from configured import backends, both real imports and test imports. The
 * backend implementation is chosen by the config's type string from an injected map of factories.
 * A real import fetches assets, merges them with existing ones into new, updated, unchanged and
 * removed groups, deletes the removed ones, saves the rest, and on success records the last import
 * time. A test import either uses a saved configuration or an unsaved one built from the request;
 * it only fetches, never merges, deletes or saves, and returns at most MAX_TEST_RESULTS assets.
 * Failures are returned as AssetImportResult failures with messages rather than thrown.
 */
package org.zennoren.plugins.securityapp.asset.sources;

import io.jsonwebtoken.lang.Collections;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.AssetMergeService;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.MergeResults;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendRequest;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportTestRequest;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetImportService {

    private static final Logger LOG = LoggerFactory.getLogger(AssetImportService.class);
    /**
     * Caps how many assets a test import returns, so a large fetch is not sent back in full.
     */
    private static final int MAX_TEST_RESULTS = 10;

    private final AssetSourceBackendService sourceBackendService;
    private final AssetImportBackendService importBackendService;
    private final AssetService assetService;
    private final AssetMergeService assetMergeService;
    /**
     * Keyed by config type; a type with no entry makes the callers return an "Unknown asset import
     * backend type" failure.
     */
    private final Map<String, AssetImportBackend.Factory<? extends AssetImportBackend>> importBackendFactories;


    @Inject
    public AssetImportService(AssetSourceBackendService sourceBackendService,
                              AssetImportBackendService importBackendService,
                              AssetService assetService,
                              AssetMergeService assetMergeService,
                              Map<String, AssetImportBackend.Factory<? extends AssetImportBackend>> importBackendFactories) {
        this.sourceBackendService = sourceBackendService;
        this.importBackendService = importBackendService;
        this.assetService = assetService;
        this.assetMergeService = assetMergeService;
        this.importBackendFactories = importBackendFactories;
    }

    /**
     * Tests a configuration that has not been saved, taken from the request; only the asset source
     * has to exist already.
     */
    public AssetImportResult testImport(String sourceId, AssetImportTestRequest request) {
        final Optional<AssetSourceBackendDto> sourceBackendDto = sourceBackendService.get(sourceId);
        if (sourceBackendDto.isEmpty()) {
            return AssetImportResult.createFailure("Unable to find asset source backend with ID: " + sourceId);
        }

        final Optional<AssetImportBackend> assetImportBackend = createTestAssetImportBackend(sourceBackendDto.get(), request.assetImportBackendConfiguration());
        if (assetImportBackend.isPresent()) {
            final AssetImportResult result = assetImportBackend.get().fetchAssetImport();
            if (!Collections.isEmpty(result.errors())) {
                LOG.warn("[{}] errors occurred during asset test import: [{}]", result.errors().size(), result.errors());
            }
            return formatTestResult(result);
        }

        return AssetImportResult.createFailure("Unknown asset import backend type: " + request.assetImportBackendConfiguration().config().type());
    }

    /**
     * Tests a saved import configuration; isTest is true, so the fetch result comes back without
     * any assets being merged, deleted or saved.
     */
    public AssetImportResult testImport(String sourceId, String importId) {
        final AssetImportResult result = importAssets(true, sourceId, importId);
        if (!Collections.isEmpty(result.errors())) {
            LOG.warn("[{}] errors occurred during asset test import: [{}]", result.errors().size(), result.errors());
        }
        return formatTestResult(result);
    }

    /**
     * Only the asset list is truncated, and the message and errors pass through unchanged; for
     * example, 25 fetched assets return the first 10, while 3 return all 3.
     */
    private AssetImportResult formatTestResult(AssetImportResult result) {
        if (result.isSuccess()) {
            // Truncate asset results for test output
            return AssetImportResult.createSuccess(result.message(), result.result().subList(0, Math.min(MAX_TEST_RESULTS, result.result().size())), result.errors());
        } else {
            return AssetImportResult.createFailure(result.message(), result.errors());
        }
    }

    /**
     * The last import time moves only on success, so a failed run leaves it at the previous
     * successful import; errors are logged even when the import succeeded.
     */
    public AssetImportResult importAssets(String sourceId, String importId) {
        final AssetImportResult result = importAssets(false, sourceId, importId);
        if (result.isSuccess()) {
            importBackendService.updateLastImportedTime(importId);
        }

        if (!Collections.isEmpty(result.errors())) {
            LOG.warn("[{}] errors occurred during asset import: [{}]", result.errors().size(), result.errors());
        }

        return result;
    }

    /**
     * The source is looked up first and then the import config, and the first one missing decides
     * the failure message.
     */
    private AssetImportResult importAssets(boolean isTest, String sourceId, String importId) {
        final Optional<AssetSourceBackendDto> sourceBackendDto = sourceBackendService.get(sourceId);
        if (sourceBackendDto.isEmpty()) {
            return AssetImportResult.createFailure("Unable to find asset source backend with ID: " + sourceId);
        }

        final Optional<AssetImportBackendDto> importBackendDto = importBackendService.get(importId);
        if (importBackendDto.isEmpty()) {
            return AssetImportResult.createFailure("Unable to find asset import backend with ID: " + importId);
        }

        final Optional<AssetImportBackend> assetImportBackendOptional = createAssetImportBackend(sourceBackendDto.get(), importBackendDto.get());
        if (assetImportBackendOptional.isPresent()) {
            final AssetImportBackend assetImportBackend = assetImportBackendOptional.get();
            final AssetImportResult fetchResult = assetImportBackend.fetchAssetImport();
            // A test stops before the merge, so it reports raw fetched assets and never deletes
            // anything.
            if (isTest) {
                return fetchResult;
            }
            return saveImportedAssets(importId, fetchResult, assetImportBackend.getHistorySource());
        }

        return AssetImportResult.createFailure("Unknown asset import backend type: " + importBackendDto.get().config().type());
    }

    private AssetImportResult saveImportedAssets(String importId, AssetImportResult fetchResult, HistorySource historySource) {
        // A failed fetch is returned as is, and an empty successful fetch is turned into a
        // failure; both return before the merge, so neither can delete existing assets as removed.
        if (!fetchResult.isSuccess()) {
            return fetchResult;
        } else if (fetchResult.result().isEmpty()) {
            return AssetImportResult.createFailure("Unable to find any assets to import from backend.");
        }

        // The merge works on the importId and the fetched assets and returns the four groups that
        // drive the deletes and saves below.
        final MergeResults results = assetMergeService.mergeSourceAssets(importId, fetchResult.result());

        // New and updated assets are saved through the same code path
        final List<AssetDto> assetsToImport = Stream.concat(results.newAssets().stream(), results.updatedAssets().stream()).toList();
        final List<AssetDto> unchangedAssets = results.unchangedAssets();

        // Delete assets missing in the new import
        final List<String> deletedIds = results.removedAssets().stream().map(AssetDto::id).toList();
        // Deletions happen before the save and are not undone if the save later fails.
        deletedIds.forEach(id -> assetService.delete(id, historySource));

        if (assetsToImport.isEmpty()) {
            // For example, 3 removed and 7 unchanged assets give "0 Assets updated. [3] deleted.
            // [7] left unchanged", with empty result and error lists.
            return AssetImportResult.createSuccess(StringUtils.f("0 Assets updated. [%d] deleted. [%d] left unchanged", deletedIds.size(), unchangedAssets.size()), List.of(), List.of());
        }

        final AssetImportResult saveResult = assetService.saveImportedAssets(assetsToImport, false, historySource);

        // Fetch errors come first, then save errors, so the error count in the messages covers
        // both stages.
        final List<String> errors = Stream.concat(fetchResult.errors().stream(), saveResult.errors().stream()).toList();
        // A save that reports success but returns no assets is treated like a failed save and gets
        // the same message.
        if (saveResult.isSuccess()) {
            if (!saveResult.result().isEmpty()) {
                final String message = getSuccessMessage(unchangedAssets, saveResult, errors);
                return AssetImportResult.createSuccess(message, saveResult.result(), errors);
            } else {
                return AssetImportResult.createFailure(StringUtils.f("Failed to save any Assets with [%d] errors", errors.size()), errors);
            }
        } else {
            return AssetImportResult.createFailure(StringUtils.f("Failed to save any Assets with [%d] errors", errors.size()), errors);
        }
    }

    /**
     * For example, 5 saved assets, 0 errors and 4 unchanged assets give "Updated [5] Assets with
     * [0] errors. [4] Assets left unchanged."; with no unchanged assets the message is "Saved [5]
     * Assets with [0] errors."
     */
    private String getSuccessMessage(List<AssetDto> unchangedAssets, AssetImportResult saveResult, List<String> errors) {
        final String message;
        if (unchangedAssets.isEmpty()) {
            message = StringUtils.f("Saved [%d] Assets with [%d] errors.", saveResult.result().size(), errors.size());
        } else {
            message = StringUtils.f("Updated [%d] Assets with [%d] errors. [%d] Assets left unchanged.", saveResult.result().size(), errors.size(), unchangedAssets.size());
        }
        return message;
    }

    private Optional<AssetImportBackend> createTestAssetImportBackend(AssetSourceBackendDto sourceBackendDto, AssetImportBackendRequest request) {
        // This DTO exists only in memory for the test, is never saved, and has no scheduled config
        // set.
        final AssetImportBackendDto importBackendDto = AssetImportBackendDto.builder()
                .id("")
                .title(request.title())
                .category(request.category())
                .priority(request.priority())
                .description(request.description())
                .config(request.config())
                .assetSourceId(sourceBackendDto.id())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .build();
        return createAssetImportBackend(sourceBackendDto, importBackendDto);
    }

    private Optional<AssetImportBackend> createAssetImportBackend(AssetSourceBackendDto sourceBackendDto, AssetImportBackendDto importBackendDto) {
        // The type string from the import config selects the factory, and the factory builds the
        // backend from the import config and the source.
        final AssetImportBackend.Factory<? extends AssetImportBackend> factory = importBackendFactories.get(importBackendDto.config().type());
        if (factory == null) {
            return Optional.empty();
        }
        return Optional.of(factory.create(importBackendDto, sourceBackendDto));
    }

    /**
     * Returns the value that assetService.deleteByImportedFrom reports for this import ID.
     */
    public long clear(String importId) {
        return assetService.deleteByImportedFrom(importId);
    }

}
