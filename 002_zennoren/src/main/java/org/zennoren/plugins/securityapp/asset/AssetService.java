/*
 * Manages machine and user asset records on top of the database asset service. Incoming data is
 * trimmed and validated, then created, updated or deleted through the DB service's *AndPostEvent
 * methods, and each create, update and delete by this class is recorded in the indexed asset
 * history. Stored AssetDto records become AssetResponse objects through the factory map, keyed by
 * details type. Category values seen on save are added to the category store first, and priorities
 * are checked against the priority store. Clearing a scanner's vulnerabilities is followed by
 * recomputing vulnerability factors for the assets that reference that scanner.
 */
package org.zennoren.plugins.securityapp.asset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.asset.history.HistoryAction;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.history.IndexedAssetHistoryService;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetFilterOptions;
import org.zennoren.plugins.securityapp.asset.model.AssetIdAndName;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.asset.model.Category;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBCategoryService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.processor.model.AssetEventSubtypeConfig;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdConfig;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.VulnerabilityFactorCalculator;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetService.class);
    /**
     * Six hex pairs, each of the first five optionally followed by ':' or '-'. The anchors require
     * the whole string to match, so "00:1A:2B:3C:4D:5E", "001A2B3C4D5E" and mixed "00-1A:2B3C4D5E"
     * all pass, while a seventh pair fails.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}([0-9A-Fa-f]{2})$");
    private static final InetAddressValidator INET_ADDRESS_VALIDATOR = InetAddressValidator.getInstance();

    private final DBAssetService dbAssetService;
    private final IndexedAssetHistoryService indexedAssetHistoryService;
    private final DBPriorityService dbPriorityService;
    private final DBCategoryService dbCategoryService;
    /**
     * Keyed by the asset details type string, such as "machine" or "user". Every type that is read
     * or validated needs an entry here, otherwise the lookup returns null and the create call
     * throws NullPointerException.
     */
    private final Map<String, Asset.Factory> assetFactories;

    @Inject
    public AssetService(DBAssetService dbAssetService,
                        IndexedAssetHistoryService indexedAssetHistoryService,
                        DBPriorityService dbPriorityService,
                        DBCategoryService dbCategoryService,
                        Map<String, Asset.Factory> assetFactories) {
        this.dbAssetService = dbAssetService;
        this.indexedAssetHistoryService = indexedAssetHistoryService;
        this.dbPriorityService = dbPriorityService;
        this.dbCategoryService = dbCategoryService;
        this.assetFactories = assetFactories;
    }

    /**
     * Sorting by "name" uses that field alone. Any other field gets name ascending and then _id
     * ascending as tie-breakers, so rows with equal values keep a stable order between pages. For
     * example, priority descending becomes priority desc, name asc, _id asc.
     */
    private static Bson buildSort(SortOrder order, String sort) {
        return "name".equals(sort)
                ? order.toBsonSort(sort)
                : Sorts.orderBy(order.toBsonSort(sort),
                Sorts.ascending("name"),
                Sorts.ascending("_id"));
    }

    /**
     * Query, paging, sort and the in-memory predicate all go to the DB service. Each returned DTO
     * is mapped to a response, and the list is rebuilt with the DB's total; a missing grand total
     * becomes 0.
     */
    public PaginatedResponse<AssetResponse> findPaginated(String query, int page, int perPage, SortOrder order, String sort, Predicate<AssetDto> filter) {
        final PaginatedList<AssetDto> paginatedList = dbAssetService.findPaginated(query, page, perPage, buildSort(order, sort), filter);
        List<AssetResponse> listItems = paginatedList.delegate().stream()
                .map(this::toAssetResponse)
                .collect(Collectors.toList());
        final PaginatedList<AssetResponse> paginatedListItems =
                new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("assets", paginatedListItems);
    }

    public PaginatedResponse<AssetResponse> findPaginatedForEventPreview(int page, int perPage, SortOrder order, String sort, AssetEventSubtypeConfig config, String assetType) {
        // Only risk-score-threshold configs can be previewed: their categories and priorities,
        // together with assetType, narrow the DB query. Any other config type ends in a 400 that
        // names config.type().
        if (config instanceof RiskScoreThresholdConfig riskScoreThresholdConfig) {
            final PaginatedList<AssetDto> paginatedList = dbAssetService.getPaginatedForEventPreview(page, perPage, buildSort(order, sort), riskScoreThresholdConfig.categories(), riskScoreThresholdConfig.priorities(), assetType);
            List<AssetResponse> listItems = paginatedList.delegate().stream()
                    .map(this::toAssetResponse)
                    .collect(Collectors.toList());
            final PaginatedList<AssetResponse> paginatedListItems =
                    new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
            return PaginatedResponse.create("assets", paginatedListItems);
        } else {
            throw new BadRequestException(StringUtils.f("[%s] type Asset Event Definitions do not support previews.", config.type()));
        }
    }
    public PaginatedResponse<AssetIdAndName> findPaginatedLabels(String query, int page, int perPage, SortOrder order, String sort) {
        // Forces the search onto the name field, so "web" becomes "name:web" while "name:web" is
        // left as is. A null query throws NullPointerException here.
        if (!query.startsWith("name:")) {
            query = "name:" + query;
        }
        final PaginatedList<AssetIdAndName> paginatedList = dbAssetService.findPaginatedLabels(query, page, perPage, buildSort(order, sort));
        return PaginatedResponse.create("assets", paginatedList);
    }

    public AssetResponse getAsset(String id) {
        return toAssetResponse(getAssetDto(id));
    }

    public Map<String, String> getAssetNames(final Set<String> ids) {
        return dbAssetService.getAssetNames(ids);
    }

    public Map<String, AssetResponse> getAssetsByIds(Set<String> ids) {
        // Null or empty ids return an empty map without touching the database.
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        // The try-with-resources closes the stream that streamAllByIdField requires to be closed.
        // Invalid id strings were already dropped, so they are simply absent from the map.
        try (Stream<AssetDto> stream = streamAllByIdField(ids)) {
            return stream.map(this::toAssetResponse)
                    .collect(Collectors.toMap(AssetResponse::id, assetDto -> assetDto));
        }
    }

    private AssetDto getAssetDto(String id) {
        // A missing asset becomes a JAX-RS NotFoundException, which is reported as 404.
        return dbAssetService.get(id).orElseThrow(() -> new NotFoundException("No such asset."));
    }

    public AssetDto update(String id, AssetDto assetDto, boolean updateScanFactor, HistorySource historySource) {
        // Loads the stored record, or fails with a 404 naming the id, and hands it to the overload
        // that takes both versions.
        AssetDto existingAssetDto = dbAssetService.get(id)
                .orElseThrow(() -> new NotFoundException(StringUtils.f("Unable to find asset with ID [%s] to edit.", id)));
        return update(id, assetDto, existingAssetDto, updateScanFactor, historySource);
    }

    public AssetDto update(String id, AssetDto assetDto, AssetDto existingAssetDto, boolean updateScanFactor, HistorySource historySource) {
        // Trimming before validation stores " web01 " as "web01" and turns an all-whitespace name
        // into "", which fails the blank-name check.
        assetDto = assetDto.toBuilder()
                .name(assetDto.name().trim())
                .build();
        List<String> validationErrors = validateAsset(assetDto);
        // Priority is resolved against the stored value: null keeps it, 0 clears it, and any other
        // value must exist in the priority store.
        Integer validatedPriority = getValidatedPriorityValue(assetDto.priority(), existingAssetDto.priority(), validationErrors);

        // All collected problems go out in one 400 message, joined with ", ".
        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(StringUtils.f("Failed to edit asset. %s", String.join(", ", validationErrors)));
        }
        // Creation time, risk scores and risk event definition ids are always taken from the
        // stored record, so whatever the caller sent for them is discarded.
        final AssetDto.Builder builder = assetDto.toBuilder()
                .createdAt(existingAssetDto.createdAt())
                .riskScore(existingAssetDto.riskScore())
                .normalizedRiskScore(existingAssetDto.normalizedRiskScore())
                .highestRiskScore(existingAssetDto.highestRiskScore())
                .riskEventDefinitionIds(existingAssetDto.riskEventDefinitionIds());
        // Keep the existing vulnerability factor unless the scan factor should be updated
        if (!updateScanFactor) {
            builder.vulnerabilityFactor(existingAssetDto.vulnerabilityFactor());
        }
        assetDto = builder.build();
        existingAssetDto = existingAssetDto.toBuilder().originalId(id).build();
        // New category values are registered in the category store before the asset itself is
        // written.
        if (assetDto.category() != null) {
            addNewCategories(assetDto.category());
        }
        // don't allow changing the name of an asset that was imported
        if (existingAssetDto.importedFrom() != null) {
            assetDto = assetDto.toBuilder()
                    .name(existingAssetDto.name())
                    .build();
        }
        // Id, import source, dn and source asset id always come from the stored record, and
        // priority is the validated value. Only the returned, persisted asset is written to
        // history.
        AssetDto updatedAsset = dbAssetService.updateAndPostEvent(assetDto.toBuilder()
                .importedFrom(existingAssetDto.importedFrom())
                .id(id)
                .dn(existingAssetDto.dn())
                .sourceAssetId(existingAssetDto.sourceAssetId())
                .priority(validatedPriority)
                .build());

        indexedAssetHistoryService.index(updatedAsset, HistoryAction.UPDATE, historySource);
        return updatedAsset;
    }

    /**
     * Adds categories to each listed asset and returns one error message per asset that failed;
     * the remaining ids are still processed. Each asset gets the union of its own and the
     * requested categories, run through the full update with the scan factor kept and MANUAL as
     * source.
     */
    public List<String> bulkAddCategories(List<String> ids, List<String> categories) {
        List<String> errors = new ArrayList<>();
        for (String id : ids) {
            try {
                // A fresh set for each id keeps one asset's existing categories out of the next
                // asset. Being a set, it merges duplicates, and the order of the resulting list is
                // not preserved.
                Set<String> categorySet = new HashSet<>(categories);
                AssetDto existingAssetDto = dbAssetService.get(id)
                        .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
                if (existingAssetDto.category() != null) {
                    categorySet.addAll(existingAssetDto.category());
                }
                AssetDto updatedAssetDto = existingAssetDto.toBuilder().category(new ArrayList<>(categorySet)).build();
                update(id, updatedAssetDto, existingAssetDto, false, HistorySource.MANUAL);
            } catch (Exception e){
                errors.add(e.getMessage());
            }
        }
        return errors;
    }

    public AssetDto createAsset(AssetDto assetDto, HistorySource historySource) {
        // A null id skips the duplicate check. A supplied id that already exists is rejected with
        // a 400 naming the existing asset.
        if (assetDto.id() != null) {
            dbAssetService.get(assetDto.id()).ifPresent(existingAsset -> {
                throw new BadRequestException(StringUtils.f("Failed to create asset. Asset [%s] already exists with the ID [%s]",
                        existingAsset.name(), existingAsset.id()));
            });
        }
        assetDto = assetDto.toBuilder()
                .name(assetDto.name().trim())
                .build();
        List<String> validationErrors = validateAsset(assetDto);

        // With no stored value to fall back on, an unknown priority is reported as an error and 0
        // is stored as null. A null priority is left untouched.
        if (assetDto.priority() != null) {
            var priority = getValidatedPriorityValue(assetDto.priority(), null, validationErrors);
            assetDto = assetDto.toBuilder()
                    .priority(priority)
                    .build();
        }
        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(StringUtils.f("Failed to create asset. %s", String.join(", ", validationErrors)));
        }
        if (assetDto.category() != null) {
            addNewCategories(assetDto.category());
        }
        AssetDto savedAsset = dbAssetService.createAndPostEvent(assetDto);

        indexedAssetHistoryService.index(savedAsset, HistoryAction.CREATE, historySource);
        return savedAsset;
    }

    /**
     * DTOs with an id go through update, which fails with 404 if that id is not stored; DTOs
     * without one are created. Each failure is logged and collected while the rest continue, and
     * the result is always built with createSuccess. For example, 10 inputs with 2 failures give
     * "Saved [8] Assets with [2] errors".
     */
    public AssetImportResult saveImportedAssets(List<AssetDto> assetDtos, boolean updateScanFactor, HistorySource historySource) {
        List<String> errors = new ArrayList<>();
        List<AssetDto> importedAssets = new ArrayList<>();
        for (AssetDto assetDto : assetDtos) {
            try {
                if (assetDto.id() != null) {
                    importedAssets.add(update(assetDto.id(), assetDto, updateScanFactor, historySource));
                } else {
                    importedAssets.add(createAsset(assetDto, historySource));
                }
            } catch (Exception e) {
                var error = StringUtils.f("Failed to save asset [%s]: [%s]", assetDto.name(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.warn(error, e);
            }
        }
        return AssetImportResult.createSuccess(
                StringUtils.f("Saved [%s] Assets with [%s] errors", importedAssets.size(), errors.size()),
                importedAssets,
                errors
        );
    }

    public void delete(String id, HistorySource historySource) {
        AssetDto assetDto;
        // A missing asset is logged and the method returns normally, so deleting twice does not
        // throw.
        try {
            assetDto = getAssetDto(id);
        } catch (NotFoundException e) {
            LOG.error("Could not delete asset [{}] because it does not exist.", id, e);
            return;
        }
        dbAssetService.deleteAndPostEvent(id);
        // The record was loaded before the delete so that history receives the removed asset's
        // content.
        indexedAssetHistoryService.index(assetDto, HistoryAction.DELETE, historySource);
    }

    /**
     * Returns the ids of assets holding the category. The caller must close the stream, for
     * example with try-with-resources, to release the underlying DB stream.
     */
    @MustBeClosed
    public Stream<String> streamWithCategory(String category) {
        return dbAssetService.streamWithCategory(category).map(AssetDto::id);
    }

    /**
     * Removes the first occurrence of oldValue and appends newValue unless it is null. A null
     * newValue therefore only removes: ["a","b"] with old "a" and new "c" gives ["b","c"], and
     * with new null gives ["b"]. The record is written directly, without validation and without a
     * history entry.
     */
    public void updateCategory(String assetId, String oldValue, String newValue) {
        AssetDto assetDto = dbAssetService.get(assetId)
                .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        List<String> categories = assetDto.category() != null
                ? assetDto.category()
                : new ArrayList<>();
        categories.remove(oldValue);
        if (newValue != null) {
            categories.add(newValue);
        }
        dbAssetService.updateAndPostEvent(assetDto.toBuilder()
                .category(categories)
                .build());
    }

    /**
     * Returns ids of assets with the given priority. As with the category stream, the caller must
     * close the returned stream.
     */
    @MustBeClosed
    public Stream<String> streamIdsWithPriority(Integer value) {
        return dbAssetService.streamWithPriority(value).map(AssetDto::id);
    }

    /**
     * Returns the validation errors. The asset is written only when that list is empty, so an
     * unknown priority leaves the record unchanged.
     */
    public List<String> updatePriority(String assetId, Integer priority) {
        AssetDto assetDto = dbAssetService.get(assetId)
                .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        List<String> errors = new ArrayList<>();
        Integer newPriority = getValidatedPriorityValue(priority, assetDto.priority(), errors);
        if (errors.isEmpty()) {
            assetDto = assetDto.toBuilder()
                    .priority(newPriority)
                    .build();
            dbAssetService.updateAndPostEvent(assetDto);
        }
        return errors;
    }

    public Optional<AssetDto> getWithName(String name) {
        return dbAssetService.getWithName(name);
    }

    /**
     * Id strings that are not valid ObjectIds are dropped before the _id lookup. The caller must
     * close the result.
     */
    @MustBeClosed
    public Stream<AssetDto> streamAllByIdField(Set<String> ids) {
        return dbAssetService.streamAllByIdField("_id", AssetUtils.parseValidAssetIds(ids));
    }

    public long clearVulnerabilities(String scannerId, Set<String> scanIds) {
        final long updateCount;
        // An empty scanIds clears every vulnerability from the scanner; otherwise only those scans
        // are cleared. scanIds must be non-null. In both cases the factors are recomputed
        // afterwards.
        if (!scanIds.isEmpty()) {
            updateCount = dbAssetService.clearVulnerabilities(scannerId, scanIds);
        } else {
            updateCount = dbAssetService.clearVulnerabilities(scannerId);
        }
        recalculateVulnerabilityFactors(scannerId);
        return updateCount;
    }

    public long deleteByImportedFrom(String importId) {
        return dbAssetService.deleteByImportedFrom(importId);
    }

    public Collection<AssetDto> getWithRiskScoreHigherThan(double threshold) {
        return dbAssetService.getWithRiskScoreHigherThan(threshold);
    }

    public Collection<AssetDto> getForEvent(double threshold, Set<String> categories, Set<Integer> priorities) {
        return dbAssetService.getForEvent(threshold, categories, priorities);
    }

    // Update all the assets whose vulnerabilities have been changed
    private void recalculateVulnerabilityFactors(String scannerId) {
        // Each asset still referencing the scanner gets its factor computed from its current
        // vulnerabilities. All results are then written in a single bulk call.
        final List<AssetDto> assetsToRecalculate = dbAssetService.getAllByAssetField("vulnerabilities.scanner_id", scannerId);
        Set<DBAssetService.VulnerabilityFactorUpdate> updates = assetsToRecalculate.stream()
                .map(asset -> new DBAssetService.VulnerabilityFactorUpdate(asset.id(), VulnerabilityFactorCalculator.calculateForAsset(asset)))
                .collect(Collectors.toSet());
        dbAssetService.bulkSetVulnerabilityFactors(updates);
    }

    @VisibleForTesting
    List<String> validateAsset(AssetDto assetDto) {
        if (assetDto.name().isEmpty())  {
            return List.of("Asset name cannot be blank");
        }
        final String assetType = assetDto.details().type();
        Asset.Factory factory = assetFactories.get(assetDto.details().type());
        if ("machine".equals(assetType)) {
            return validateMachineAsset((MachineAsset) factory.create(assetDto));
        }
        if ("user".equals(assetType)) {
            return validateUserAsset((UserAsset) factory.create(assetDto));
        }
        return List.of(StringUtils.f("Unsupported asset type '%s'", assetType));
    }

    /**
     * At least one hostname, IP or MAC is required. Entries are checked only when that holds, and
     * each bad entry adds its own error, so two bad IPs give two messages. Hostnames are only
     * checked for being null, empty or containing whitespace.
     */
    private List<String> validateMachineAsset(MachineAsset asset) {
        MachineAsset.Details details = asset.getAssetDetails();
        List<String> errors = new ArrayList<>();
        if (listIsNullOrEmpty(details.hostnames()) && listIsNullOrEmpty(details.ipAddresses()) && listIsNullOrEmpty(details.macAddresses())) {
            errors.add("Asset must either have a hostname, IP address, or MAC address.");
        } else {
            if (!listIsNullOrEmpty(details.ipAddresses())) {
                for (String ip : details.ipAddresses()) {
                    if (!isValidIp(ip)) {
                        errors.add(StringUtils.f("'%s' is not a valid IP address", ip));
                    }
                }
            }
            if (!listIsNullOrEmpty(details.hostnames())) {
                for (String hostname : details.hostnames()) {
                    if (isNullOrHasWhitespace(hostname)) {
                        errors.add(StringUtils.f("'%s' is not a valid hostname", hostname));
                    }
                }
            }
            if (!listIsNullOrEmpty(details.macAddresses())) {
                for (String mac : details.macAddresses()) {
                    if (!isValidMac(mac)) {
                        errors.add(StringUtils.f("'%s' is not a valid MAC address", mac));
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Missing usernames and bad emails are reported together rather than stopping at the first
     * problem. Usernames and user ids must be non-empty and free of whitespace.
     */
    private List<String> validateUserAsset(UserAsset asset) {
        UserAsset.Details details = asset.getAssetDetails();
        List<String> errors = new ArrayList<>();
        if (listIsNullOrEmpty(details.usernames())) {
            errors.add("User Asset must have at least one username");
        }
        if (!listIsNullOrEmpty(details.emailAddresses())) {
            for (String email : details.emailAddresses()) {
                if (!isValidEmail(email)) {
                    errors.add(StringUtils.f("'%s' is not a valid email address", email));
                }
            }
        }
        if (!listIsNullOrEmpty(details.usernames())) {
            for (String username : details.usernames()) {
                if (isNullOrHasWhitespace(username)) {
                    errors.add(StringUtils.f("'%s' is not a valid username", username));
                }
            }
        }
        if (!listIsNullOrEmpty(details.userIds())) {
            for (String id : details.userIds()) {
                if (isNullOrHasWhitespace(id)) {
                    errors.add(StringUtils.f("'%s' is not a valid user ID", id));
                }
            }
        }
        return errors;
    }

    private boolean listIsNullOrEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    private void addNewCategories(List<String> categories) {
        // Any value not yet in the category store is saved, so the store holds each category that
        // was ever saved on an asset through create or update.
        for (String category : categories) {
            if (dbCategoryService.getByValue(category).isEmpty()) {
                dbCategoryService.save(Category.builder().category(category).build());
            }
        }
    }

    /**
     * Traces with stored value 3: new null keeps 3; new 0 returns null, clearing the priority; new
     * 5 present in the store returns 5; new 7 absent from the store adds an error and returns 3.
     */
    private Integer getValidatedPriorityValue(Integer newValue, Integer originalValue, List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                validatedValue = null;
            } else if (dbPriorityService.getByValue(newValue).isPresent()) {
                validatedValue = newValue;
            } else {
                errors.add(StringUtils.f("Invalid value for field: %s", "priority"));
            }
        }
        return validatedValue;
    }

    public static boolean isValidIp(String value) {
        return (!Strings.isNullOrEmpty(value)) &&
                (INET_ADDRESS_VALIDATOR.isValidInet4Address(value) || INET_ADDRESS_VALIDATOR.isValidInet6Address(value));
    }

    /**
     * Null and empty values count as invalid, as does any value containing whitespace, such as
     * "web 01".
     */
    private static boolean isNullOrHasWhitespace(String value) {
        return (Strings.isNullOrEmpty(value) || org.apache.commons.lang3.StringUtils.containsWhitespace(value));
    }

    private static boolean isValidMac(String value) {
        return (!Strings.isNullOrEmpty(value)) && MAC_PATTERN.matcher(value).matches();
    }

    private boolean isValidEmail(String value) {
        // The constructor parses the address and validate() applies the stricter syntax checks.
        // Any AddressException from either step means invalid.
        try {
            InternetAddress email = new InternetAddress(value);
            email.validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * The type's factory builds the Asset that produces the type-specific details. A null dn
     * becomes "", and null category or vulnerabilities become empty lists, so the response never
     * holds null for those three.
     */
    public AssetResponse toAssetResponse(AssetDto dto) {
        Asset asset = assetFactories.get(dto.details().type()).create(dto);
        return AssetResponse.create(dto.id(), dto.name(), dto.createdAt(),
                MoreObjects.firstNonNull(dto.dn(), ""),
                MoreObjects.firstNonNull(dto.category(), List.of()),
                dto.priority(),
                dto.importedFrom(),
                asset.getAssetDetailsResponse(),
                MoreObjects.firstNonNull(dto.vulnerabilities(), List.of()),
                dto.riskScore(),
                dto.normalizedRiskScore()
        );
    }

    public AssetFilterOptions filterOptions(List<String> fields) {
        // Returns the distinct stored values for each of the named fields.
        return this.dbAssetService.distinctFieldValues(fields);
    }

    public void incrementAllPriorities() {
        this.dbAssetService.incrementAllPriorities();
    }
}
