/*
 * Imports CrowdStrike devices as machine assets. fetchAssetImport searches for device IDs with the
 * configured filter, fetches details for those IDs, maps each device to an AssetDto, optionally
 * attaches vulnerabilities keyed by device ID, and then drops repeated device IDs. Region and
 * credentials come from the source backend config, while the filter and the vulnerability flag
 * come from the nested Config. Both helpers add per-device and vulnerability failures to one
 * shared errors list. An exception thrown outside the helpers turns the whole run into a failure
 * result. Config also derives an optional scanner definition from the same filter and credentials.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.crowdstrike;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.scheduling.ScheduledImportConfig;
import org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike.CrowdStrikeConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike.CrowdStrikeDevice;
import org.zennoren.plugins.securityapp.asset.sources.model.AbstractAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.crowdstrike.CrowdStrikeScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.crowdstrike.CrowdStrikeVulnerabilityService;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerDto;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdStrikeMachineAssetImportBackend extends AbstractAssetImportBackend {
    private static final Logger LOG = LoggerFactory.getLogger(CrowdStrikeMachineAssetImportBackend.class);

    public static final String NAME = "crowdstrike_machine_asset";
    private static final String FIELD_DEVICE_FILTER = "device_filter";
    private static final String FIELD_INCLUDE_VULNERABILITIES = "include_vulnerabilities";

    private final CrowdStrikeAssetSourceBackend.Config sourceBackendConfig;
    private final Config importBackendConfig;
    private final CrowdStrikeConnector connector;
    private final CrowdStrikeVulnerabilityService vulnerabilityService;

    @Inject
    public CrowdStrikeMachineAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto,
                                                @Assisted AssetImportBackendDto importBackendDto,
                                                CrowdStrikeConnector connector,
                                                CrowdStrikeVulnerabilityService vulnerabilityService) {
        super(sourceBackendDto, importBackendDto);
        // Both casts throw ClassCastException when the DTOs carry config types other than the
        // CrowdStrike ones, so this backend must only be created for CrowdStrike sources and
        // imports.
        this.sourceBackendConfig = (CrowdStrikeAssetSourceBackend.Config) sourceBackendDto.config();
        this.importBackendConfig = (Config) importBackendDto.config();
        this.connector = connector;
        this.vulnerabilityService = vulnerabilityService;
    }

    @Override
    public AssetImportResult fetchAssetImport() {
        // This list is filled by buildAssetsFromDevices and mergeVulnerabilities and returned with
        // a success result, so a run can succeed while still reporting per-device problems.
        List<String> errors = new ArrayList<>();

        try {
            // Step 1: Search for device IDs matching the filter
            List<String> deviceIds = connector.fetchDeviceIds(
                    sourceBackendConfig.region(),
                    sourceBackendConfig.clientId(),
                    sourceBackendConfig.clientSecret(),
                    importBackendConfig.deviceFilter()
            );

            LOG.debug("Found {} device IDs from CrowdStrike", deviceIds.size());

            // Returning here skips the detail request. Below, the IDs are passed as a HashSet, so
            // a repeated ID is requested once and the search order is not kept.
            if (deviceIds.isEmpty()) {
                LOG.debug("No devices found matching filter");
                return AssetImportResult.createSuccess("Found 0 devices matching filter", List.of(), errors);
            }

            // Step 2: Fetch device details for each ID
            List<CrowdStrikeDevice> devices = connector.fetchDevices(
                    sourceBackendConfig.region(),
                    sourceBackendConfig.clientId(),
                    sourceBackendConfig.clientSecret(),
                    new HashSet<>(deviceIds)
            );

            LOG.debug("Fetched details for {} devices", devices.size());

            // Step 3: Map devices to AssetDto
            List<AssetDto> assets = buildAssetsFromDevices(devices, errors);

            // Step 4: Optionally fetch and merge vulnerabilities
            if (importBackendConfig.includeVulnerabilities() && !assets.isEmpty()) {
                // The empty check skips the vulnerability call when every device failed mapping,
                // for example when all device IDs were blank. mergeVulnerabilities catches its own
                // exceptions, so a vulnerability failure only adds an error and keeps the assets
                // without vulnerabilities.
                assets = mergeVulnerabilities(assets, devices, errors);
            }

            // Deduplication runs after the merge, so each kept asset already carries any
            // vulnerabilities matched to its device ID.
            List<AssetDto> uniqueAssets = removeDuplicates(assets);

            LOG.debug("CrowdStrike import completed: {} assets imported with {} errors",
                    uniqueAssets.size(), errors.size());

            // The counts come after deduplication. The error count includes mapping and
            // vulnerability errors, so three devices with one mapping failure report 2 assets and
            // 1 error.
            return AssetImportResult.createSuccess(
                    StringUtils.f("Found [%d] unique Assets with [%d] errors.", 
                            uniqueAssets.size(), errors.size()),
                    uniqueAssets, errors);

        } catch (Exception e) {
            // Any exception from the search, the detail fetch or deduplication replaces the
            // partial results with a failure that holds only the formatted cause.
            LOG.error("Failed to import CrowdStrike devices", e);
            return AssetImportResult.createFailure(
                    StringUtils.f("Failed to import CrowdStrike devices: %s", 
                            ExceptionUtils.formatMessageCause(e)));
        }
    }

    /**
     * Maps each device on its own, so one bad device is recorded in errors and skipped without
     * stopping the rest of the list.
     */
    private List<AssetDto> buildAssetsFromDevices(List<CrowdStrikeDevice> devices, List<String> errors) {
        List<AssetDto> assets = new ArrayList<>();

        for (CrowdStrikeDevice device : devices) {
            try {
                String deviceId = device.deviceId();
                // The device ID becomes sourceAssetId, which is the key for vulnerability matching
                // and deduplication, so a device without one cannot be imported.
                if (org.apache.commons.lang3.StringUtils.isBlank(deviceId)) {
                    String error = StringUtils.f("CrowdStrike device is missing required deviceId field");
                    errors.add(error);
                    LOG.warn(error);
                    continue;
                }

                // Use hostname as the asset name, fall back to device_id
                String hostname = device.hostname();
                // A device with a null or blank hostname is named by its ID, so hostname null and
                // ID "abc" gives the name "abc".
                String name = org.apache.commons.lang3.StringUtils.isBlank(hostname) ? deviceId : hostname;

                // Build a description from device info
                var description = new StringJoiner(", ");
                // Only non-blank parts are joined. Platform "Windows", OS "10" and tags [a, b]
                // give "Platform: Windows, OS: 10, Tags: a, b"; tags and OUs use the same ", "
                // separator as the parts themselves.
                if (!org.apache.commons.lang3.StringUtils.isBlank(device.platformName())) {
                    description.add("Platform: " + device.platformName());
                }
                if (!org.apache.commons.lang3.StringUtils.isBlank(device.osVersion())) {
                    description.add("OS: " + device.osVersion());
                }
                if (device.tags() != null && !device.tags().isEmpty()) {
                    description.add("Tags: " + String.join(", ", device.tags()));
                }
                if (device.ou() != null && !device.ou().isEmpty()) {
                    description.add("OU: " + String.join(", ", device.ou()));
                }

                // The description is null when no part was added, so an empty string is never
                // stored. Priority, category and importedFrom are copied from the import backend
                // DTO for every asset.
                AssetDto asset = AssetDto.builder()
                        .name(name)
                        .sourceAssetId(deviceId)
                        .details(MachineAsset.Details.builder()
                                .hostnames(hostname != null ? List.of(hostname) : List.of())
                                .ipAddresses(device.ipAddresses())
                                .macAddresses(device.macAddresses())
                                .owner(device.machineDomain())
                                .description(description.length() > 0 ? description.toString() : null)
                                .build())
                        .importedFrom(importBackendDto.id())
                        .priority(importBackendDto.priority())
                        .category(importBackendDto.category())
                        .build();

                assets.add(asset);
            } catch (Exception e) {
                // The message reads the device ID again, so it may show a null or blank ID if
                // mapping failed on such a device.
                String error = StringUtils.f("Failed to map CrowdStrike device [%s] to asset: %s",
                        device.deviceId(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }

        return assets;
    }

    /**
     * Returns a new list with matched vulnerabilities attached, or the input list itself when
     * nothing matched or the fetch failed. It never throws.
     */
    private List<AssetDto> mergeVulnerabilities(List<AssetDto> assets, 
                                                   List<CrowdStrikeDevice> devices, 
                                                   List<String> errors) {
        try {
            LOG.debug("Fetching vulnerabilities for {} devices", devices.size());

            // The service receives the shared errors list, so it can record its own per-device
            // problems next to those from mapping.
            Map<String, AssetVulnerabilities> vulnsByAid = vulnerabilityService
                    .fetchAssetVulnerabilitiesByDeviceId(
                            importBackendDto.id(),
                            devices,
                            sourceBackendConfig.region(),
                            sourceBackendConfig.clientId(),
                            sourceBackendConfig.clientSecret(),
                            errors
                    );

            // An empty map means no asset can match, so the input list is returned unchanged.
            if (vulnsByAid.isEmpty()) {
                LOG.debug("No vulnerabilities found for devices");
                return assets;
            }

            List<AssetDto> assetsWithVulns = new ArrayList<>();
            for (AssetDto asset : assets) {
                // Match assets with vulnerabilities using sourceAssetId (which is the CrowdStrike device ID)
                String sourceAssetId = asset.sourceAssetId();
                // Lookup is by CrowdStrike device ID, because buildAssetsFromDevices stores that
                // ID as sourceAssetId. Assets without an entry are added unchanged.
                AssetVulnerabilities vulns = vulnsByAid.get(sourceAssetId);

                if (vulns != null) {
                    // Any vulnerabilities already on the asset are replaced by a single-element
                    // list holding this device's entry.
                    assetsWithVulns.add(asset.toBuilder()
                            .vulnerabilities(List.of(vulns))
                            .build());
                } else {
                    assetsWithVulns.add(asset);
                }
            }

            // The count is used only for the debug log and does not change the returned list.
            long assetsWithVulnsCount = assetsWithVulns.stream()
                    .filter(a -> a.vulnerabilities() != null && !a.vulnerabilities().isEmpty())
                    .count();

            LOG.debug("Merged vulnerabilities into {} of {} assets", 
                    assetsWithVulnsCount, assetsWithVulns.size());

            return assetsWithVulns;

        } catch (Exception e) {
            // On failure the error is recorded and the original assets are returned, so the import
            // still succeeds, only without vulnerabilities.
            String error = StringUtils.f("Failed to fetch vulnerabilities from CrowdStrike: %s", 
                    ExceptionUtils.formatMessageCause(e));
            errors.add(error);
            LOG.error(error, e);
            return assets;
        }
    }

    /**
     * Drops null assets and assets with a null sourceAssetId, then keeps the first asset for each
     * ID in first-seen order. For example, [A(id1), B(id2), C(id1)] becomes [A, B].
     */
    public static List<AssetDto> removeDuplicates(List<AssetDto> assets) {
        return assets.stream()
                .filter(Objects::nonNull)
                .filter(asset -> asset.sourceAssetId() != null)
                // Key the assets by source asset id (which is the CrowdStrike device ID).
                // The first asset is preserved.
                .collect(Collectors.toMap(AssetDto::sourceAssetId, asset -> asset,
                        (existing, replacement) -> existing,
                        LinkedHashMap::new))
                .values()
                .stream()
                .toList();
    }

    /**
     * The parameter order of create is import DTO first, then source DTO. Assisted injection
     * matches these to the annotated constructor parameters by type, so the two orders differ
     * without harm.
     */
    public interface Factory extends AssetImportBackend.Factory<CrowdStrikeMachineAssetImportBackend> {
        @Override
        CrowdStrikeMachineAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    @Override
    public HistorySource getHistorySource() {
        // Marks history entries written by this backend as coming from a CrowdStrike asset source
        // import.
        return HistorySource.ASSET_SOURCE_IMPORT_CROWDSTRIKE;
    }

    /**
     * Jackson builds this config through the AutoValue builder, and NON_ABSENT leaves empty
     * Optionals and nulls out of serialized JSON.
     */
    @AutoValue
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonDeserialize(builder = AutoValue_CrowdStrikeMachineAssetImportBackend_Config.Builder.class)
    @JsonAutoDetect
    public abstract static class Config implements AssetImportBackendConfig {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty(FIELD_DEVICE_FILTER)
        public abstract String deviceFilter();

        @JsonProperty(FIELD_INCLUDE_VULNERABILITIES)
        public abstract boolean includeVulnerabilities();

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty(FIELD_DEVICE_FILTER)
            public abstract Builder deviceFilter(String deviceFilter);

            @JsonProperty(FIELD_INCLUDE_VULNERABILITIES)
            public abstract Builder includeVulnerabilities(boolean includeVulnerabilities);

            /**
             * Jackson starts from this factory, so the type defaults to NAME and a missing
             * include_vulnerabilities reads as false. device_filter has no default, so the
             * AutoValue build() rejects JSON that lacks it.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_CrowdStrikeMachineAssetImportBackend_Config.Builder()
                        .type(NAME)
                        .includeVulnerabilities(false);
            }

            public abstract Config build();
        }

        @JsonIgnore
        @Override
        public Optional<ScannerDto> toScannerDto(final String importBackendId, final AssetSourceBackendDto sourceDto) {
            // A blank filter yields no scanner, so a scanner is derived only when a device filter
            // is set.
            if (org.apache.commons.lang3.StringUtils.isBlank(deviceFilter())) {
                return Optional.empty();
            }
            // The cast requires a CrowdStrike source; any other source config type throws
            // ClassCastException.
            final CrowdStrikeAssetSourceBackend.Config sourceConfig = (CrowdStrikeAssetSourceBackend.Config) sourceDto.config();
            // The scanner reuses the source's title, description, region and credentials, applies
            // this config's device filter, and gets a default schedule from an empty
            // ScheduledImportConfig builder.
            return Optional.of(ScannerDto.builder()
                    .title(sourceDto.title())
                    .description(sourceDto.description())
                    .scheduledConfig(ScheduledImportConfig.builder().build())
                    .config(CrowdStrikeScannerService.Config.builder()
                            .type("crowdstrike")
                            .region(sourceConfig.region())
                            .clientId(sourceConfig.clientId())
                            .clientSecret(sourceConfig.clientSecret())
                            .filter(deviceFilter())
                            .build())
                    .build());
        }

        @Override
        public void validate(ValidationResult result) {
        }
    }
}
