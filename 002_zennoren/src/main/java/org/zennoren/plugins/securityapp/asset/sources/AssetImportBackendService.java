/*
 * Manages stored asset import backend configurations that belong to an asset source, and keeps
 * their sync schedules in step. Create, update and scheduleSync all follow the same order: build a
 * DTO from the request, validate it, save it, then create, update or delete the job schedule
 * through the AssetJobSchedulingService, using the previous and the saved state. Saving comes
 * before scheduling because the job config carries the saved record's ID. Create also tries to
 * derive and save a vulnerability scanner from the new config, and a failure there does not undo
 * the import config.
 */
package org.zennoren.plugins.securityapp.asset.sources;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetJobSchedulingService;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSourceSyncJob;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSyncEntity;
import org.zennoren.plugins.securityapp.asset.scheduling.ScheduledImportConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendRequest;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.DBAssetImportBackendService;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportBackendView;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.DBScannersService;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.ValidationFailureException;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.rest.models.PaginatedResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetImportBackendService {

    private static final Logger LOG = LoggerFactory.getLogger(AssetImportBackendService.class);
    private final DBAssetImportBackendService dbAssetImportService;
    private final DBScannersService dbScannersService;
    private final AssetSourceBackendService assetSourceBackendService;
    private final AssetJobSchedulingService syncService;

    @Inject
    public AssetImportBackendService(DBAssetImportBackendService dbAssetImportService,
                                     DBScannersService dbScannersService,
                                     AssetSourceBackendService assetSourceBackendService,
                                     AssetJobSchedulingService.Factory syncServiceFactory) {
        this.dbAssetImportService = dbAssetImportService;
        this.dbScannersService = dbScannersService;
        this.assetSourceBackendService = assetSourceBackendService;
        // The scheduling helper is built once from three fixed strings, and every schedule
        // created, updated or deleted below goes through it.
        this.syncService = syncServiceFactory.create(
                "vulnerability-scanner", "asset_import_backend_id", "vulnerability-scanner-sync-v1");
    }

    /**
     * Converts the stored page into views and keeps the total, page, perPage and grand total,
     * using 0 when the grand total is absent.
     */
    public PaginatedResponse<AssetImportBackendView> findPaginatedForSource(String sourceId, String query, int page, int perPage, Bson sort, Predicate<AssetImportBackendDto> filter) {
        final PaginatedList<AssetImportBackendDto> paginatedList = dbAssetImportService.findPaginatedForSource(sourceId, query, page, perPage, sort, filter);
        final List<AssetImportBackendDto> listItems = new ArrayList<>(paginatedList.delegate());
        final PaginatedList<AssetImportBackendView> paginatedListItems = new PaginatedList<>(listItems.stream().map(AssetImportBackendDto::toView).toList(),
                paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("asset_import_backend_configs", paginatedListItems);
    }

    public AssetImportBackendDto create(@NotBlank String sourceId, AssetImportBackendRequest request) {
        // One timestamp is used for both createdAt and updatedAt, so a new record starts with the
        // two equal.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final AssetImportBackendDto toSave = AssetImportBackendDto.builder()
                .title(request.title())
                .category(request.category())
                .priority(request.priority())
                .description(request.description())
                .scheduledConfig(request.scheduledConfig().toDto())
                .config(request.config())
                .assetSourceId(sourceId)
                .createdAt(now)
                .updatedAt(now)
                .build();

        // Validation runs before the save, so an invalid request throws ValidationFailureException
        // with nothing stored; the returned source is reused when building the scanner.
        final var source = validateConfig(toSave);

        final AssetImportBackendDto saved = dbAssetImportService.save(toSave);

        // A saved config with scheduling disabled gets no job at all.
        if (saved.scheduleEnabled()) {
            syncService.createSchedule(saved, buildJobConfig(saved));
        }

        // toScannerDto may yield nothing, and then no scanner is saved; any exception is only
        // logged, so the import config and its schedule stay in place.
        try {
            saved.config().toScannerDto(saved.id(), source).ifPresent(dbScannersService::save);
        } catch (Exception e) {
            LOG.warn("Failed to create vulnerability scanner for import config: {}", e.getMessage());
        }

        return saved;
    }

    public AssetImportBackendDto update(String importId, AssetImportBackendRequest request) {
        // Starts from the stored record so that fields the request does not set, such as
        // assetSourceId and createdAt, keep their stored values.
        final AssetImportBackendDto existingDto = get(importId).orElseThrow(() -> new NotFoundException("Unable to find asset import backend to edit."));
        final AssetImportBackendDto toSave = existingDto.toBuilder()
                .title(request.title())
                .category(request.category())
                .priority(request.priority())
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .description(request.description())
                .scheduledConfig(request.scheduledConfig().toDto())
                .config(request.config())
                .build();
        // The returned source is not needed here; the call matters only for the exception it
        // throws on invalid input.
        validateConfig(toSave);
        final AssetImportBackendDto saved = dbAssetImportService.save(toSave);
        handleScheduleUpdate(existingDto, saved);
        return saved;
    }

    /**
     * The two checks are independent: one may rewrite the job for the saved config, and the other
     * removes it when the saved config has newly turned scheduling off.
     */
    private void handleScheduleUpdate(AssetImportBackendDto existingDto, AssetImportBackendDto saved) {
        if (syncService.shouldUpdateSchedule(existingDto, saved)) {
            syncService.updateSchedule(saved, buildJobConfig(saved));
        }
        if (syncService.isScheduleNewlyDisabled(existingDto, saved)) {
            syncService.deleteSchedule(saved);
        }
    }

    /**
     * The job config carries only the import backend ID, so each run reads the current settings
     * from storage.
     */
    private static AssetSourceSyncJob.Config buildJobConfig(AssetSyncEntity saved) {
        return AssetSourceSyncJob.Config.builder()
                .assetImportBackendId(saved.id())
                .build();
    }

    public void updateLastImportedTime(String importId) {
        dbAssetImportService.updateLastImportedTime(importId);
    }

    public void delete(String importId) {
        // The schedule is removed first because the record is needed to find it; an unknown ID
        // skips that step but still calls delete.
        dbAssetImportService.get(importId).ifPresent(syncService::deleteSchedule);
        dbAssetImportService.delete(importId);
    }

    public Optional<AssetImportBackendDto> get(String id) {
        return dbAssetImportService.get(id);
    }

    /**
     * Config errors and a missing source are collected into one ValidationResult, so a request
     * with both problems reports both in a single ValidationFailureException.
     */
    private AssetSourceBackendDto validateConfig(AssetImportBackendDto config) {
        final ValidationResult result = config.validate();
        final Optional<AssetSourceBackendDto> source = assetSourceBackendService.get(config.assetSourceId());
        if (source.isEmpty()) {
            result.addError("asset_source_id", "Asset source does not exists.");
        }
        if (result.failed()) {
            throw new ValidationFailureException(result);
        }

        return source.get();
    }

    /**
     * Replaces only the scheduled config and keeps every other field; an unknown ID throws
     * IllegalArgumentException rather than the NotFoundException that update throws.
     */
    public AssetImportBackendDto scheduleSync(String importId, ScheduledConfigView request) {
        final var importBackendDto = dbAssetImportService.get(importId);
        if (importBackendDto.isEmpty()) {
            throw new IllegalArgumentException("Unable to find asset import backend with ID: " + importId);
        }
        // The request is validated on its own, before any save, so a rejected schedule leaves the
        // stored record and its job unchanged.
        final var result = request.validate();
        if (result.failed()) {
            throw new ValidationFailureException(result);
        }

        final var existingDto = importBackendDto.get();
        final var toSave = existingDto.toBuilder()
                .scheduledConfig(request.toDto())
                .build();
        final AssetImportBackendDto saved = dbAssetImportService.save(toSave);
        handleScheduleUpdate(existingDto, saved);
        return saved;
    }

    /**
     * Only saves the default disabled, zero-interval schedule and makes no call to the scheduling
     * service.
     */
    public void updateAsUnscheduled(AssetImportBackendDto dto) {
        dbAssetImportService.save(dto.toBuilder()
                .scheduledConfig(ScheduledImportConfig.builder().build())
                .build());
    }
}
