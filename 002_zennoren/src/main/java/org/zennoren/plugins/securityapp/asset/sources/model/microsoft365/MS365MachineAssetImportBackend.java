/*
 * Imports machine assets for a Microsoft 365 source from three feeds: Entra ID devices and Intune
 * managed devices through the Graph connector, and Defender machines through the Defender
 * connector. Each feed is fetched only when its filter in the import config is non-blank.
 * fetchAssetImport merges the feeds into one map keyed by device ID in a fixed order. Entra ID
 * creates assets, Intune extends or creates them, and addDefenderMachines runs last, optionally
 * attaching Defender vulnerabilities. Hostnames, IP addresses and MAC addresses are unioned
 * without case-insensitive duplicates, and a record with a blank device ID becomes an error
 * message instead of an asset.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.scheduling.ScheduledImportConfig;
import org.zennoren.plugins.securityapp.asset.sources.client.MSConnectorConfig;
import org.zennoren.plugins.securityapp.asset.sources.client.msdefender.MSDefenderConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.msdefender.MSDefenderMachine;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphDevice;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphManagedDevice;
import org.zennoren.plugins.securityapp.asset.sources.model.AbstractAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerDto;
import org.zennoren.plugins.securityapp.asset.vulnerability.msdefender.DefenderScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.msdefender.DefenderVulnerabilityService;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class MS365MachineAssetImportBackend extends AbstractAssetImportBackend {
    private static final Logger LOG = LoggerFactory.getLogger(MS365MachineAssetImportBackend.class);

    public static final String NAME = "ms365_machine_asset";

    /**
     * JSON field names shared by the Config getters and the builder setters, so serialization and
     * deserialization use the same keys.
     */
    private static final String FIELD_ENTRA_ID_FILTER = "entra_id_filter";
    private static final String FIELD_INTUNE_FILTER = "intune_filter";
    private static final String FIELD_DEFENDER_FILTER = "defender_filter";
    private static final String FIELD_INCLUDE_VULNERABILITIES = "include_vulnerabilities";

    /**
     * Each fetch passes one of the import filters to this config's getMSConnectorConfig to get the
     * connector config for that call.
     */
    private final MS365AssetSourceBackend.Config sourceBackendConfig;
    private final Config importBackendConfig;
    private final MSGraphConnector graphConnector;
    private final MSDefenderConnector defenderConnector;
    private final DefenderVulnerabilityService defenderVulnerabilityService;

    /**
     * The casts assume the DTOs carry an MS365 source config and this class's Config; any other
     * config type fails here with ClassCastException.
     */
    @Inject
    public MS365MachineAssetImportBackend(
            @Assisted AssetSourceBackendDto sourceBackendDto,
            @Assisted AssetImportBackendDto importBackendDto,
            MSGraphConnector graphConnector,
            MSDefenderConnector defenderConnector,
            DefenderVulnerabilityService defenderVulnerabilityService) {

        super(sourceBackendDto, importBackendDto);

        this.sourceBackendConfig = (MS365AssetSourceBackend.Config) sourceBackendDto.config();
        this.importBackendConfig = (Config) importBackendDto.config();
        this.graphConnector = graphConnector;
        this.defenderConnector = defenderConnector;
        this.defenderVulnerabilityService = defenderVulnerabilityService;
    }

    public interface Factory extends AssetImportBackend.Factory<MS365MachineAssetImportBackend> {
        @Override
        MS365MachineAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    /**
     * Same history source as the user import backend, so both kinds of M365 import are recorded
     * under one source.
     */
    @Override
    public HistorySource getHistorySource() {
        return HistorySource.ASSET_SOURCE_IMPORT_M365;
    }

    /**
     * A failing fetch is only logged at info and leaves that feed's list empty, so one unreachable
     * API does not stop the others. The import fails only when all three lists end up empty.
     */
    @Override
    public AssetImportResult fetchAssetImport() {
        var entraIdDevices = List.<MSGraphDevice>of();
        // A blank filter skips the feed entirely rather than fetching everything.
        if (StringUtils.isNotBlank(importBackendConfig.entraIdFilter())) {
            MSConnectorConfig entraIdConfig = sourceBackendConfig.getMSConnectorConfig(importBackendConfig.entraIdFilter());
            try {
                entraIdDevices = graphConnector.fetchDevices(entraIdConfig);
            } catch (Exception e) {
                LOG.info("Failed to retrieve devices from Entra ID: {}", e.getMessage());
            }
        }

        var intuneDevices = List.<MSGraphManagedDevice>of();
        if (StringUtils.isNotBlank(importBackendConfig.intuneFilter())) {
            MSConnectorConfig intuneConfig = sourceBackendConfig.getMSConnectorConfig(importBackendConfig.intuneFilter());
            try {
                intuneDevices = graphConnector.fetchManagedDevices(intuneConfig);
            } catch (Exception e) {
                LOG.info("Failed to retrieve managed devices from Intune: {}", e.getMessage());
            }
        }

        var defenderMachines = List.<MSDefenderMachine>of();
        // Declared outside the blank check because addDefenderMachines also receives it for the
        // vulnerability lookup.
        MSConnectorConfig defenderConfig = sourceBackendConfig.getMSConnectorConfig(importBackendConfig.defenderFilter());
        if (StringUtils.isNotBlank(importBackendConfig.defenderFilter())) {
            try {
                defenderMachines = defenderConnector.fetchMachines(defenderConfig);
            } catch (Exception e) {
                LOG.info("Failed to retrieve machines from Defender: {}", e.getMessage());
            }
        }

        // Empty also covers feeds that were skipped or failed. For example, no Entra ID filter, a
        // blank Intune filter and a failing Defender call end here.
        if (CollectionUtils.isEmpty(entraIdDevices) && CollectionUtils.isEmpty(intuneDevices) && CollectionUtils.isEmpty(defenderMachines)) {
            return AssetImportResult.createFailure("Found 0 MS 365 devices or machines to import.");
        }

        // Keyed by device ID so that records of one machine from different services merge into one
        // asset; its size is the unique asset count in the result message.
        Map<String, AssetDto> assets = new HashMap<>();
        List<String> errors = new ArrayList<>();

        // Entra ID runs first and only creates assets; a repeated device ID replaces the earlier
        // asset instead of merging with it.
        for (var device : entraIdDevices) {
            try {
                // displayName serves as both the asset name and its first hostname.
                var asset = newAsset(device.displayName(), device.deviceId(), device.displayName(), errors);
                if (asset.isEmpty()) continue;
                assets.put(device.deviceId(), asset.get());
            } catch (Exception e) {
                String error = f("Failed to map Entra ID device to asset: [%s]", ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }
        // Intune devices extend the Entra ID asset with the same device ID, or start a new one,
        // and then gain Intune hostnames, IPs and MACs.
        for (var device : intuneDevices) {
            try {
                var asset = assets.get(device.deviceId());
                if (asset == null) {
                    var assetOptional = newAsset(device.deviceName(), device.deviceId(), device.deviceName(), errors);
                    if (assetOptional.isEmpty()) continue;
                    asset = assetOptional.get();
                }
                assets.put(device.deviceId(), addToAsset(asset, device));
            } catch (Exception e) {
                String error = f("Failed to map Intune device to asset: [%s]", ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }

        // Host name to Entra ID device ID lookup for Defender machines without a device ID
        var hostnameToAaDeviceIdMap = Stream.concat(
                        entraIdDevices.stream().filter(device -> device.deviceId() != null).collect(Collectors.toMap(MSGraphDevice::displayName, MSGraphDevice::deviceId, (existing, replacement) -> existing)).entrySet().stream(),
                        intuneDevices.stream().filter(device -> device.deviceId() != null).collect(Collectors.toMap(MSGraphManagedDevice::deviceName, MSGraphManagedDevice::deviceId, (existing, replacement) -> existing)).entrySet().stream()
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, replacement) -> existing));
        // In the lookup built above, each inner toMap keeps the first ID per name, and Entra ID
        // entries win over Intune because they are streamed first. Example: Entra ID PC-1→a and
        // Intune PC-1→b gives PC-1→a. Devices without an ID are filtered out because toMap rejects
        // null values.
        addDefenderMachines(assets, errors, defenderMachines, defenderConfig, importBackendConfig.includeVulnerabilities(), hostnameToAaDeviceIdMap);

        // Assets come back in HashMap order. The errors hold per-record mapping failures and
        // missing IDs, while fetch failures were only logged.
        return AssetImportResult.createSuccess(
                f("Found [%d] unique Assets with [%d] errors. [%d] Entra ID devices,  [%d] Intune devices, [%d] Defender machines found.", assets.size(), errors.size(), entraIdDevices.size(), intuneDevices.size(), defenderMachines.size()),
                assets.values().stream().toList(),
                errors
        );
    }

    /**
     * Mutates assets and errors in place. It runs after the Entra ID and Intune merging so that
     * Defender data lands on assets that already exist.
     */
    private void addDefenderMachines(Map<String, AssetDto> assets, List<String> errors, List<MSDefenderMachine> defenderMachines, MSConnectorConfig connectorConfig, boolean includeVulns, Map<String, String> hostnameToAaDeviceIdMap) {
        Map<String, AssetVulnerabilities> vulnsByMachine = new HashMap<>();
        // A failed vulnerability fetch is recorded as an error and leaves the map empty, so
        // machines are still imported, just without vulnerabilities.
        if (includeVulns) {
            try {
                vulnsByMachine = defenderVulnerabilityService.fetchAssetVulnerabilitiesByDeviceId(importBackendDto.id(), defenderMachines, DefenderVulnerabilityService.toUnfilteredConfig(connectorConfig), errors);
            } catch (IOException e) {
                String error = f("Failed to retrieve vulnerabilities from Defender: %s", ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }

        for (var machine : defenderMachines) {
            try {
                // A machine without its own device ID borrows one by exact hostname from the Entra
                // ID/Intune lookup. If nothing matches, deviceId stays null, assets.get(null)
                // returns null and newAsset rejects it with an error.
                String deviceId = machine.deviceId();
                if (deviceId == null) {
                    deviceId = hostnameToAaDeviceIdMap.get(machine.hostName());
                }
                var asset = assets.get(deviceId);
                if (asset == null) {
                    var assetOptional = newAsset(machine.hostName(), deviceId, machine.hostName(), errors);
                    if (assetOptional.isEmpty()) continue;
                    asset = assetOptional.get();
                }
                // Vulnerabilities are looked up by the resolved ID, so a machine matched through
                // its hostname uses the Entra ID/Intune device ID as the key.
                assets.put(deviceId, addToAsset(asset, machine, vulnsByMachine.get(deviceId)));
            } catch (Exception e) {
                String error = f("Failed to map Defender machine to asset: [%s]", ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }
    }

    /**
     * Adds the device's hostnames plus its deviceName, and its IPs and MACs, to the existing
     * details; the other asset fields carry over through toBuilder.
     */
    private AssetDto addToAsset(AssetDto asset, MSGraphManagedDevice intuneDevice) {
        MachineAsset.Details details = addToDetails(asset, combineHostnames(asset, intuneDevice.hostnames(), intuneDevice.deviceName()), intuneDevice.ipAddresses(), intuneDevice.macAddresses());
        return asset.toBuilder()
                .details(details)
                .build();
    }

    /**
     * Treats a null list as empty, so details whose lists were never set still concatenate.
     */
    private static Stream<String> toStream(List<String> assetHostNames) {
        return assetHostNames != null ? assetHostNames.stream() : Stream.empty();
    }

    /**
     * A non-null vulns replaces the asset's vulnerability list with this single entry; a null
     * vulns leaves the list as it was.
     */
    private AssetDto addToAsset(AssetDto asset, MSDefenderMachine defenderMachine, AssetVulnerabilities vulns) {
        MachineAsset.Details details = addToDetails(asset, combineHostnames(asset, defenderMachine.hostnames(), defenderMachine.hostName()), defenderMachine.ipAddresses(), defenderMachine.macAddresses());
        var updatedAsset = asset.toBuilder().details(details);
        if (vulns != null) {
            updatedAsset.vulnerabilities(List.of(vulns));
        }
        return updatedAsset.build();
    }

    /**
     * Keeps order and duplicates, e.g. existing [pc1], device [PC1, pc1.corp] and extra pc1 give
     * [pc1, PC1, pc1.corp, pc1]. The duplicates and a null extra name are dropped later by
     * removeDuplicates in addToDetails. The cast relies on newAsset having set MachineAsset
     * details.
     */
    private static List<String> combineHostnames(AssetDto asset, List<String> deviceHostnames, String additionalHostname) {
        List<String> assetHostNames = ((MachineAsset.Details) asset.details()).hostnames();
        return Stream.concat(Stream.concat(toStream(assetHostNames), deviceHostnames.stream()), Stream.of(additionalHostname)).collect(Collectors.toList());
    }

    /**
     * Existing values come first in each concatenation, so the asset's earlier spelling of a value
     * is the one removeDuplicates keeps.
     */
    private MachineAsset.Details addToDetails(AssetDto asset, List<String> hostnames, List<String> ipAddresses, List<String> macAddresses) {
        var details = (MachineAsset.Details) asset.details();
        return details.toBuilder()
                .hostnames(removeDuplicates(Stream.concat(toStream(details.hostnames()), toStream(hostnames)).toList()))
                .ipAddresses(removeDuplicates(Stream.concat(toStream(details.ipAddresses()), toStream(ipAddresses)).toList()))
                .macAddresses(removeDuplicates(Stream.concat(toStream(details.macAddresses()), toStream(macAddresses)).toList()))
                .build();
    }

    /**
     * Drops nulls and collapses values that are equal ignoring case under Locale.ROOT, keeping the
     * first spelling seen. Because the values come from a HashMap, the output order is not the
     * input order. Example: [PC1, null, pc1, Srv] gives PC1 and Srv in some order, as a new
     * mutable ArrayList.
     */
    public static List<String> removeDuplicates(List<String> input) {
        return new ArrayList<>(input.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        s -> s.toLowerCase(Locale.ROOT),
                        s -> s,
                        (existing, replacement) -> existing)
                ).values());
    }

    /**
     * A blank device ID cannot serve as map key or sourceAssetId, so it becomes an error naming
     * the device and an empty Optional that callers skip. Otherwise the asset starts with only the
     * given hostname and takes its id, priority and category from the import backend.
     */
    private Optional<AssetDto> newAsset(String name, String deviceId, String hostname, List<String> errors) {
        if (StringUtils.isBlank(deviceId)) {
            errors.add(f("The ID for device [%s] was not provided from the Microsoft APIs. Cannot add device.", name));
            return Optional.empty();
        }

        return Optional.of(AssetDto.builder()
                .name(name)
                .sourceAssetId(deviceId)
                .details(MachineAsset.Details.builder()
                        .hostnames(List.of(hostname))
                        .build())
                .importedFrom(importBackendDto.id())
                .priority(importBackendDto.priority())
                .category(importBackendDto.category())
                .build());
    }

    /**
     * AutoValue value type that Jackson builds through the generated builder; NON_ABSENT leaves
     * out nulls and absent Optionals when serializing.
     */
    @AutoValue
    @JsonTypeName(NAME)
    @JsonDeserialize(builder = AutoValue_MS365MachineAssetImportBackend_Config.Builder.class)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonAutoDetect
    public static abstract class Config implements AssetImportBackendConfig {
        @Override
        @JsonProperty("type")
        public abstract String type();

        /**
         * AutoValue requires every property to be set before build, and the String ones to be
         * non-null, so the blank checks elsewhere only need to catch empty or whitespace values.
         */
        @JsonProperty(FIELD_ENTRA_ID_FILTER)
        public abstract String entraIdFilter();

        @JsonProperty(FIELD_INTUNE_FILTER)
        public abstract String intuneFilter();

        @JsonProperty(FIELD_DEFENDER_FILTER)
        public abstract String defenderFilter();

        @JsonProperty(FIELD_INCLUDE_VULNERABILITIES)
        public abstract boolean includeVulnerabilities();

        public static Config.Builder builder() {
            return Config.Builder.create();
        }

        public abstract Config.Builder toBuilder();

        /**
         * Only a Defender filter yields a scanner. It copies the tenant, client credentials and
         * deployment type from the source config, reuses the Defender filter, and uses a default
         * scheduled config.
         */
        @Override
        @JsonIgnore
        public Optional<ScannerDto> toScannerDto(String importBackendId, AssetSourceBackendDto sourceDto) {
            if (StringUtils.isBlank(defenderFilter())) {
                return Optional.empty();
            }
            var sourceConfig = ((MS365AssetSourceBackend.Config) sourceDto.config());
            return Optional.of(
                    ScannerDto.builder()
                            .title(sourceDto.title())
                            .description(sourceDto.description())
                            .scheduledConfig(ScheduledImportConfig.builder().build())
                            .config(DefenderScannerService.Config.builder()
                                    .tenantId(sourceConfig.tenantId())
                                    .clientId(sourceConfig.clientId())
                                    .clientSecret(sourceConfig.clientSecret())
                                    .deploymentType(sourceConfig.deploymentType())
                                    .filter(defenderFilter())
                                    .build())
                            .build()
            );
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty(FIELD_ENTRA_ID_FILTER)
            public abstract Builder entraIdFilter(String entraIdFilter);

            @JsonProperty(FIELD_INTUNE_FILTER)
            public abstract Builder intuneFilter(String intuneFilter);

            @JsonProperty(FIELD_DEFENDER_FILTER)
            public abstract Builder defenderFilter(String defenderFilter);

            @JsonProperty(FIELD_INCLUDE_VULNERABILITIES)
            public abstract Builder includeVulnerabilities(boolean includeVulnerabilities);

            @JsonCreator
            public static Builder create() {
                return new AutoValue_MS365MachineAssetImportBackend_Config.Builder();
            }

            public abstract Config build();
        }

        /**
         * Entra ID alone is rejected because, in fetchAssetImport, Entra ID devices supply only a
         * name and an ID, while Intune and Defender add hostnames, IPs and MACs.
         */
        @Override
        public void validate(ValidationResult result) {
            if (StringUtils.isBlank(intuneFilter()) && StringUtils.isBlank(defenderFilter())) {
                result.addError("Filter", "At least one of Intune or Defender filters must be provided in order to collect necessary machine asset info. Use '*' as the filter to target all available machines.");
            }
        }
    }
}
