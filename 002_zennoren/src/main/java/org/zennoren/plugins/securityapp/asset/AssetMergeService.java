package org.zennoren.plugins.securityapp.asset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;

/**
 * Merges imported assets and scanner vulnerability sets into the assets already stored. The
 * outcome is sorted into the new, updated, unchanged and removed lists of MergeResults for the
 * caller to act on.
 */
public class AssetMergeService {
    /**
     * doesMatch lets details.hostnames fall back to IP and MAC addresses, so the first entry
     * already covers all three identifiers. The later entries only repeat the IP and MAC checks.
     */
    private final List<String> VULNERABILITY_MATCH_FIELDS = List.of(
            "details.hostnames",
            "details.ip_addresses",
            "details.mac_addresses"
    );
    private final DBAssetService dbAssetService;

    @Inject
    public AssetMergeService(DBAssetService dbAssetService) {
        this.dbAssetService = dbAssetService;
    }

    /**
     * Performs the logic to merge the incoming assets from the periodical into the assets that already exist from this
     * same backend. Assets fetched from the source backend will replace assets that currently exist in Graylog. They
     * are matched by sourceAssetId.
     *
     * <p>
     * All incoming categories are added to the asset's existing categories. Category mapping changes are not tracked,
     * so this might still result in stale category values retained if the mapping changes.
     * </p>
     * <p>
     * Assets that were previously imported but can no longer be found on the source backend are marked for removal.
     * </p>
     *
     * @param importBackendId      Backend that assets are being imported from
     * @param fetchedAssets        All unique assets fetched from the source backend
     * @return aggregate results describing the outcome of the import
     */
    public MergeResults mergeSourceAssets(String importBackendId, List<AssetDto> fetchedAssets) {
        final List<AssetDto> newAssets = new ArrayList<>();
        final List<AssetDto> updatedAssets = new ArrayList<>();
        final List<AssetDto> unchangedAssets = new ArrayList<>();

        final List<AssetDto> existingBackendAssets = dbAssetService.getAllByAssetField("imported_from", importBackendId);

        // if an asset was previously imported from this backend but was not imported this time, it has been removed
        // from the source backend and should be deleted from graylog
        final List<AssetDto> deletedAssets = new ArrayList<>(existingBackendAssets);

        // process the source assets - either update or re-import
        for (var newAsset : fetchedAssets) {
            // find existing asset (if it exists) based on sourceAssetId
            var existingAsset = existingBackendAssets.stream()
                    .filter(a -> a.sourceAssetId() != null &&
                            a.sourceAssetId().equalsIgnoreCase(newAsset.sourceAssetId()))
                    .findFirst();
            // sourceAssetId is compared case-insensitively. A stored asset with a null
            // sourceAssetId never matches, so it always stays in deletedAssets. A fetched asset
            // with a null sourceAssetId is always treated as new.
            if (existingAsset.isPresent()) {
                final AssetDto existing = existingAsset.get();

                // asset already present, merge the categories and check whether it changed
                var mergedCategories = mergeCategories(existing.category(), newAsset.category());
                if (shouldReimportAsset(existing, newAsset, mergedCategories)) {
                    var updatedBuilder = newAsset.toBuilder();
                    // Keeping the stored id makes the rebuilt asset replace that record. Priority
                    // is carried over from the stored asset, and any priority on the fetched asset
                    // is discarded.
                    updatedBuilder.id(existing.id()).originalId(existing.id()) // need to unset and set the Mongo id of the existing entry
                            .category(mergedCategories)
                            .priority(existing.priority());
                    updatedAssets.add(updatedBuilder.build());
                } else { // no change to the asset from the source dn
                    unchangedAssets.add(existing);
                }

                // Removes only the first equal element. A second fetched asset matching the same
                // stored record leaves the list as it is.
                deletedAssets.remove(existing);
            } else { // it's a new asset
                newAssets.add(newAsset);
            }
        }

        return new MergeResults(newAssets, updatedAssets, unchangedAssets, deletedAssets);
    }

    /**
     * Provision internal machine assets with vulnerabilities
     */
    public MergeResults mergeAssetVulnerabilities(String scannerId, List<AssetVulnerabilities> incomingVulnerabilities,
                                                  Set<String> updatedScanIds, Set<String> deletedScanIds) {
        final List<AssetDto> existingScannerAssets = dbAssetService.getAllByAssetField("vulnerabilities.scanner_id", scannerId);

        // existing assets that may match the incoming vulnerabilities by hostname, IP or MAC address, but do not
        // yet carry vulnerabilities from this scanner
        final List<AssetDto> matchCandidates = new ArrayList<>(fetchVulnerabilityMatchCandidates(incomingVulnerabilities));

        // remove the candidate assets that match the scanner ID from the potential match candidates list
        matchCandidates.removeAll(existingScannerAssets);

        // incoming assets need to be merged together, because each record only has one vulnerability set per asset.
        // Using vote-to-survive, all assets with any match are merged together and used for vulnerability assignment
        final List<AssetDto> incomingAssets = condenseAssets(incomingVulnerabilities.stream()
                .map(this::fromVulnerabilitySet)
                .toList()
        );

        // Entries are removed by equals once they are merged into an existing asset; whatever
        // remains is returned as new.
        final List<AssetDto> newAssets = new ArrayList<>(incomingAssets); // new assets start as all incoming assets
        final List<AssetDto> updatedAssets = new ArrayList<>();
        final List<AssetDto> unchangedAssets = new ArrayList<>();
        final List<AssetDto> removedAssets = new ArrayList<>();

        // process the existing assets that have vulnerabilities with this scannerId
        for (var asset : existingScannerAssets) {
            // remove vulnerabilities that are being updated before matching
            var filteredExistingAsset = filterVulnerabilities(asset, scannerId, updatedScanIds, deletedScanIds);

            // we find all matches to the incoming assets that we think might be a match using the required fields,
            // then verify that one of the acceptable fields matches. Assets that match are merged, assigning the
            // complete list of vulnerabilities and removing those assets from the list of new assets
            var matches = findMatches(filteredExistingAsset, incomingAssets, List.of(), VULNERABILITY_MATCH_FIELDS);

            if (!matches.isEmpty()) {
                var merged = mergeVulnerabilities(filteredExistingAsset, matches);

                // Compares against the unfiltered asset. If a scan's sets are replaced with
                // identical ones, the asset counts as unchanged and the stored version is kept.
                if (vulnerabilitySetsEqual(asset, merged)) {
                    unchangedAssets.add(asset);
                } else {
                    updatedAssets.add(merged);
                }

                // An incoming asset that matches several existing assets is merged into each of
                // them and is not created as new.
                newAssets.removeAll(matches);
            } else if (!filteredExistingAsset.equals(asset)) {
                // vulnerability sets were removed from the asset and nothing new matched it
                removedAssets.add(filteredExistingAsset);
            } else {
                // Filtering removed nothing here, so this equals the stored asset.
                unchangedAssets.add(filteredExistingAsset);
            }
        }

        // some of the assets that will receive a new vulnerability set may already exist, but they don't carry
        // vulnerabilities from this scanner - existingScannerAssets only returned assets with the same ID. If a match
        // is found among these, it needs to be updated
        for (var asset : matchCandidates) {
            // Matches here go straight to updatedAssets with no equality check, since these assets
            // gain this scanner's sets for the first time. An incoming asset that already matched
            // a scanner asset above is merged into both.
            var matches = findMatches(asset, incomingAssets, List.of(), VULNERABILITY_MATCH_FIELDS);

            if (!matches.isEmpty()) {
                var updated = mergeVulnerabilities(asset, matches);
                updatedAssets.add(updated);

                newAssets.removeAll(matches);
            }
        }

        // new assets are marked as imported from this scanner
        var assetsWithImportedFrom = new ArrayList<>(newAssets.stream()
                .map(a -> a.toBuilder().importedFrom(scannerId).build())
                .toList());

        return new MergeResults(assetsWithImportedFrom, updatedAssets, unchangedAssets, removedAssets);
    }

    /**
     * Scans can be updated by uploading a new scan result, or they can be deleted. Updated scans could result in
     * some vulnerability sets remaining the same while some combine. Deleted scans should result in all of their
     * vulnerability sets being removed from all assets where they exist. This method compares the list of updated and
     * deleted scan IDs with what exists on an asset and attempts to remove any that match.
     *
     * @param asset            asset record from the database
     * @param scannerId        ID of the scanner whose output was just imported
     * @param updatedScanIds   list of scan IDs that were updated (new vulnerability sets with the same scan ID exist)
     * @param deletedScanIds   list of scan IDs that were deleted (no new vulnerability sets exist for these scan IDs)
     * @return asset with any updated/deleted vulnerability sets removed
     */
    private AssetDto filterVulnerabilities(AssetDto asset, String scannerId, Set<String> updatedScanIds,
                                           Set<String> deletedScanIds) {
        if (asset.vulnerabilities() == null || asset.vulnerabilities().isEmpty()) {
            return asset; // nothing to do
        } else {
            // remove this scanner's vulnerability sets without a scan ID and those from updated or deleted scans
            var updatedVulnerabilities = asset.vulnerabilities().stream()
                    .filter(v -> !scannerId.equals(v.scannerId()) || !Strings.isNullOrEmpty(v.scanId()))
                    .filter(v -> !scannerId.equals(v.scannerId()) || !deletedScanIds.contains(v.scanId()))
                    .filter(v -> !scannerId.equals(v.scannerId()) || !updatedScanIds.contains(v.scanId()))
                    .toList();

            // A new DTO is built even when no set was removed; the caller detects a change by
            // comparing it with the original using equals. Sets from other scanners always pass
            // the filters. This scanner's sets are dropped when their scan ID is null or empty, or
            // appears in either ID set.
            return asset.toBuilder().vulnerabilities(updatedVulnerabilities).build();
        }
    }

    /**
     * Multiple incoming AssetDto's from the vulnerability source may be for the same machine and need to be condensed
     * into one. This is because the incoming data is not truly representative of an asset, rather, just one
     * vulnerability set that is attached to an asset in some circumstances.
     *
     * @param incomingAssets a list of assets fetched from the vulnerability source. These will be matched
     *                       to each other and any assets for the same machine will be merged into one
     * @return condensed list of assets from the source - matching assets are merged
     */
    private List<AssetDto> condenseAssets(List<AssetDto> incomingAssets) {
        // Copied so the caller's list is not modified.
        final List<AssetDto> matchCandidates = new ArrayList<>(incomingAssets);
        final List<AssetDto> assetsWIthCondensedVulns = new ArrayList<>();

        // Each pass removes at least the head, so the loop ends. Matching is not transitive: if A
        // matches B, B matches C, but A does not match C, then C stays a candidate and forms its
        // own asset later. The merged asset is not matched again against the remaining candidates.
        while (!matchCandidates.isEmpty()) {
            var asset = matchCandidates.remove(0); // match without ourselves

            // find matches for the asset
            var matches = findMatches(asset, matchCandidates, List.of(), VULNERABILITY_MATCH_FIELDS);
            if (matches.isEmpty()) {
                // no matches, so this asset is unique
                assetsWIthCondensedVulns.add(asset);
            } else {
                // one or more matches: merge them into this asset and drop them from the candidates
                var updated = mergeIncomingMachineAssets(asset, matches);

                assetsWIthCondensedVulns.add(updated);
                matchCandidates.removeAll(matches);
            }
        }

        return assetsWIthCondensedVulns;
    }

    /**
     * Assets that come in from the vulnerability source need to be combined when they match back to the same machine.
     * Preserves all IP addresses, MAC addresses and hostnames from each record, as well as all vulnerability
     * sets. Uses vote-to-survive for asset name, if multiple records have different names then IPs are excluded.
     *
     * @param asset   primary record
     * @param matches records to be merged
     * @return updated asset
     */
    private AssetDto mergeIncomingMachineAssets(AssetDto asset, List<AssetDto> matches) {
        // combine each record's hostnames, IP addresses and MAC addresses
        final var assetDetails = (MachineAsset.Details) asset.details();
        // The casts assume machine details; fromVulnerabilitySet always builds them, and any other
        // details type would throw ClassCastException. A null list counts as empty.
        final var hostnames = new HashSet<>(MoreObjects.firstNonNull(assetDetails.hostnames(), Set.of()));
        final var ips = new HashSet<>(MoreObjects.firstNonNull(assetDetails.ipAddresses(), Set.of()));
        final var macs = new HashSet<>(MoreObjects.firstNonNull(assetDetails.macAddresses(), Set.of()));

        for (var match : matches) {
            var matchDetails = (MachineAsset.Details) match.details();

            hostnames.addAll(MoreObjects.firstNonNull(matchDetails.hostnames(), Set.of()));
            ips.addAll(MoreObjects.firstNonNull(matchDetails.ipAddresses(), Set.of()));
            macs.addAll(MoreObjects.firstNonNull(matchDetails.macAddresses(), Set.of()));
        }

        final var detailsBuilder = MachineAsset.Details.builder().type("machine");
        if (!hostnames.isEmpty()) {
            // HashSet iteration order is unspecified, so list order may differ between runs. An
            // empty set leaves the field unset rather than setting an empty list.
            detailsBuilder.hostnames(hostnames.stream().toList());
        }
        if (!ips.isEmpty()) {
            detailsBuilder.ipAddresses(ips.stream().toList());
        }
        if (!macs.isEmpty()) {
            detailsBuilder.macAddresses(macs.stream().toList());
        }

        // match under vote-to-survive - we only take the first non-IP if there was one, otherwise we took the original
        var assetName = asset.name();
        if (AssetService.isValidIp(assetName)) {
            assetName = matches.stream()
                    .map(AssetDto::name)
                    .filter(name -> !AssetService.isValidIp(name))
                    .findFirst()
                    .orElse(assetName);
        }

        // Only name, details and vulnerabilities are carried over; every other field of the
        // primary asset is dropped.
        var mergedAsset = AssetDto.builder().name(assetName)
                .details(detailsBuilder.build())
                .vulnerabilities(asset.vulnerabilities())
                .build();

        // merge all of the vulnerability sets from the other assets in the list into the primary asset
        return mergeVulnerabilities(mergedAsset, matches);
    }

    private AssetDto mergeVulnerabilities(AssetDto sourceAsset, List<AssetDto> assetsWithNewVulns) {
        AssetDto mergedAsset = sourceAsset.toBuilder().build();

        // combine each entry's vulnerabilities with the source's vulnerabilities
        for (var asset : assetsWithNewVulns) {
            // Folds in list order. When two matches carry a set with the same scanner ID and scan
            // ID, the later one wins.
            mergedAsset = mergeVulnerabilities(mergedAsset, asset);
        }

        return mergedAsset;
    }

    private AssetDto mergeVulnerabilities(AssetDto sourceAsset, AssetDto assetWithNewVulns) {
        // With no new sets the source is returned as it is.
        if (assetWithNewVulns.vulnerabilities() == null) {
            return sourceAsset;
        }

        // New sets come first, then the surviving old ones. Collecting the old ones into a set
        // drops duplicates among them and loses their order. Duplicates within the new sets are
        // kept.
        var vulnerabilities = new ArrayList<>(assetWithNewVulns.vulnerabilities());

        // copy over all prior vulnerability sets that are not being updated
        if (sourceAsset.vulnerabilities() != null) {
            vulnerabilities.addAll(sourceAsset.vulnerabilities().stream()
                    .filter(vulnSet -> shouldPreserve(vulnSet, assetWithNewVulns.vulnerabilities()))
                    .collect(Collectors.toSet()));
        }

        return sourceAsset.toBuilder().vulnerabilities(vulnerabilities).build();
    }

    /**
     * When an asset is updated, its existing vulnerability sets need to be checked against the new vulnerability
     * sets. An existing set is replaced if any new set has the same scanner ID and scan ID; otherwise it is preserved.
     * Since this is checked at the vulnerability set level (and not individual vulnerabilities), it is not
     * possible to keep a vulnerability that was in the old set but is not in any of the new sets.
     *
     * @param existingVulnSet existing vulnerability set
     * @param newVulnSets     new vulnerability sets to merge/update
     * @return true if this vulnerability set should be preserved
     */
    private boolean shouldPreserve(AssetVulnerabilities existingVulnSet, List<AssetVulnerabilities> newVulnSets) {
        for (var newVulnSet : newVulnSets) {
            // Both scanner ID and scan ID must be equal to replace a set. With no new sets, every
            // existing set is preserved.
            if (existingVulnSet.scannerId().equals(newVulnSet.scannerId()) &&
                    Objects.equals(existingVulnSet.scanId(), newVulnSet.scanId())) {
                // presume that everyone is updating all of their scanner records every time they create a new scan
                // even if they don't add any vulnerabilities
                return false;
            }
        }

        return true;
    }

    private AssetDto fromVulnerabilitySet(AssetVulnerabilities vulnerabilities) {
        var detailsBuilder = MachineAsset.Details.builder();
        detailsBuilder.type("machine");
        vulnerabilities.mac().ifPresent(mac -> detailsBuilder.macAddresses(List.of(mac)));
        if (AssetService.isValidIp(vulnerabilities.hostname())) {
            final List<String> ips = new ArrayList<>(List.of(vulnerabilities.hostname()));
            vulnerabilities.ip().ifPresent(ips::add);
            detailsBuilder.ipAddresses(ips.stream().distinct().toList());
        } else {
            detailsBuilder.hostnames(List.of(vulnerabilities.hostname()));
            vulnerabilities.ip().ifPresent(ip -> detailsBuilder.ipAddresses(List.of(ip)));
        }

        return AssetDto.builder()
                .name(vulnerabilities.hostname())
                .details(detailsBuilder.build())
                .vulnerabilities(List.of(vulnerabilities))
                .build();
    }

    private List<AssetDto> fetchVulnerabilityMatchCandidates(List<AssetVulnerabilities> assetVulnerabilities) {
        final Map<String, Set<String>> fields = new HashMap<>();

        Set<String> hostnames = new HashSet<>();
        Set<String> ips = new HashSet<>();
        Set<String> macs = new HashSet<>();

        // vulnerability data might match any of the 3 fields
        for (var vulnerabilities : assetVulnerabilities) {
            hostnames.add(vulnerabilities.hostname());
            vulnerabilities.ip().ifPresent(ips::add);
            vulnerabilities.mac().ifPresent(macs::add);
        }

        fields.put("details.hostnames", hostnames);
        fields.put("details.ip_addresses", ips);
        fields.put("details.mac_addresses", macs);

        // fetches assets matching any of the groups of fields
        try (Stream<AssetDto> stream = dbAssetService.streamAnyByAssetFields(fields)) {
            return stream.toList();
        }
    }

    /**
     * Matches only need to have one complete set of {@code requiredMatchFields}. This means that ALL of the fields in
     * this list need to match. For example, if imported_from and details.hostnames are the required fields, then all
     * records in the result set already match the imported_from field. Next we ensure that a single detection record
     * exists where the hostname matches.
     *
     * <p>
     * Matches also need to have at least one {@code acceptableMatchFields} match. Using the same example as above, lets
     * say that MAC and IP address are the acceptable match fields. Not all of the detections for the imported_from will
     * contain a properly formatted MAC address, but some will, and those that do need to be matched using this field.
     * </p>
     *
     * @param requiredMatchFields   AssetDto field names that must always have a non-empty intersection. Multiple fields
     *                              within this list are implicitly AND-ed together.
     * @param acceptableMatchFields AssetDto field names where an intersection indicates a match, but not all records
     *                              may have non-empty values for these machine identification fields
     */
    private List<AssetDto> findMatches(AssetDto asset, List<AssetDto> matchCandidates,
                                       List<String> requiredMatchFields, List<String> acceptableMatchFields) {
        // An empty requiredMatchFields list passes matchesAll vacuously, and every caller here
        // passes List.of(). An empty acceptableMatchFields list never matches.
        final List<AssetDto> matchedAssets = new ArrayList<>();

        for (var potentialMatch : matchCandidates) {
            if (matchesAll(asset, potentialMatch, requiredMatchFields) &&
                    matchesAny(asset, potentialMatch, acceptableMatchFields)) {
                matchedAssets.add(potentialMatch);
            }
        }

        return matchedAssets;
    }

    private boolean matchesAll(AssetDto newAsset, AssetDto existingAsset, List<String> requiredMatchFields) {
        for (var field : requiredMatchFields) {
            if (!doesMatch(newAsset, existingAsset, field)) {
                return false;
            }
        }

        return true;
    }

    private boolean matchesAny(AssetDto newAsset, AssetDto existingAsset, List<String> acceptableMatchFields) {
        for (var field : acceptableMatchFields) {
            if (doesMatch(newAsset, existingAsset, field)) {
                return true;
            }
        }

        return false;
    }

    private boolean doesMatch(AssetDto newAsset, AssetDto existingAsset, String field) {
        // only like assets can be matched, no other type should ever match
        if (!newAsset.details().type().equals(existingAsset.details().type())) {
            return false;
        }

        // for imported_from, an asset matches if the imported_from field OR the scannerId match
        // this is used because the imported_from might match but the scannerId isn't present on each vulnerability
        // record
        return switch (field) {
            case "imported_from" -> doesMatch(newAsset.importedFrom(), existingAsset.importedFrom()) ||
                    scannersMatch(newAsset, existingAsset);
            case "scanner_id" -> scannersMatch(newAsset, existingAsset);
            default -> {
                // Detail fields apply only to machine assets; any other type never matches on
                // them.
                if ("machine".equals(newAsset.details().type())) {
                    var newAssetDetails = (MachineAsset.Details) newAsset.details();
                    var existingAssetDetails = (MachineAsset.Details) existingAsset.details();

                    // hostnames fall through to IP addresses, both then fall back to MAC addresses
                    switch (field) {
                        // There is no break after this case. A hostname miss falls through to the
                        // IP check, and both then fall through to the MAC check. So
                        // "details.hostnames" matches on hostname, IP or MAC;
                        // "details.ip_addresses" on IP or MAC; "details.mac_addresses" on MAC
                        // alone.
                        case "details.hostnames":
                            if (anyMatch(newAssetDetails.hostnames(), existingAssetDetails.hostnames())) {
                                yield true;
                            }
                        case "details.ip_addresses":
                            if (anyMatch(newAssetDetails.ipAddresses(), existingAssetDetails.ipAddresses())) {
                                yield true;
                            }
                            break;
                        case "details.mac_addresses":
                            break;
                        default:
                            // Unknown field names never match, not even by MAC.
                            yield false;
                    }

                    // check mac addresses for all machine identification fields
                    yield anyMatch(newAssetDetails.macAddresses(), existingAssetDetails.macAddresses());
                }

                // no other checks to run, so no match
                yield false;
            }
        };
    }

    /**
     * Null or empty lists never match, so two assets that both lack MAC addresses are not matched
     * by MAC.
     */
    private boolean anyMatch(Collection<String> c1, Collection<String> c2) {
        if (c1 == null || c2 == null || c1.isEmpty() || c2.isEmpty()) {
            return false;
        }

        return !Collections.disjoint(c1, c2);
    }

    private boolean scannersMatch(AssetDto newAsset, AssetDto existingAsset) {
        // Assets without vulnerability sets never match by scanner.
        if (newAsset.vulnerabilities() == null || newAsset.vulnerabilities().isEmpty() || existingAsset.vulnerabilities() == null || existingAsset.vulnerabilities().isEmpty()) {
            return false;
        }

        return anyMatch(newAsset.vulnerabilities().stream().map(AssetVulnerabilities::scannerId).toList(),
                existingAsset.vulnerabilities().stream().map(AssetVulnerabilities::scannerId).toList());
    }

    /**
     * Blank values never match, so two assets that both lack importedFrom are not treated as
     * coming from the same source.
     */
    private boolean doesMatch(String s1, String s2) {
        if (s1 == null || s2 == null || s1.isBlank() || s2.isBlank()) {
            return false;
        }

        return s1.equals(s2);
    }

    /**
     * The stored category is normalized because mergeCategories returns null for an empty result.
     * Stored [] with no incoming categories gives null on both sides, so the asset is not
     * reimported. The merge keeps stored categories first, so it differs only when the incoming
     * list adds a new one, e.g. ["a"] with ["b","a"] gives ["a","b"].
     */
    private boolean shouldReimportAsset(AssetDto prevDto, AssetDto nextDto, List<String> mergedCategories) {
        // importedFrom is not compared here
        return !Objects.equals(emptyToNull(prevDto.category()), mergedCategories)
                || !Objects.equals(prevDto.dn(), nextDto.dn())
                || !Objects.equals(prevDto.sourceAssetId(), nextDto.sourceAssetId())
                || !prevDto.details().equals(nextDto.details());
    }

    private List<String> emptyToNull(List<String> categories) {
        return categories == null || categories.isEmpty() ? null : categories;
    }

    /**
     * Keeps stored categories first in their order, then new incoming ones; duplicates are removed
     * case-sensitively. Returns null instead of an empty list.
     */
    private List<String> mergeCategories(List<String> existing, List<String> incoming) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();

        if (existing != null) {
            merged.addAll(existing);
        }

        if (incoming != null) {
            merged.addAll(incoming);
        }

        return merged.isEmpty() ? null : List.copyOf(merged);
    }

    /**
     * A null list and an empty list are not equal here. Sets are paired by scanner ID and scan ID,
     * ignoring their order within the asset.
     */
    @VisibleForTesting
    protected boolean vulnerabilitySetsEqual(AssetDto existing, AssetDto updated) {
        if (existing.vulnerabilities() == null && updated.vulnerabilities() == null) {
            return true;
        } else if (existing.vulnerabilities() == null || updated.vulnerabilities() == null) {
            return false;
        }

        if (existing.vulnerabilities().size() != updated.vulnerabilities().size()) {
            return false; // different number of vulnerability sets
        }

        for (var existingVulnS  : existing.vulnerabilities()) {
            // find the new vulnerability setS
            var updatedVulnS  = updated.vulnerabilities().stream()
                    .filter(v -> v.scannerId().equals(existingVulnS.scannerId()) &&
                            v.scanId().equals(existingVulnS.scanId()))
                    .findAny();

            // no matches
            if (updatedVulnS.isEmpty()) {
                return false;
            }

            if (!vulnerabilitiesEqual(existingVulnS.vulnerabilities().orElse(List.of()), updatedVulnS.get().vulnerabilities().orElse(List.of()))) {
                return false;
            }
        }

        // all vulnerability sets can be matched and are equal
        return true;
    }

    /**
     * Example: [a, a, b] equals [b, a]. Relies on equals and hashCode of Vulnerability.
     */
    private boolean vulnerabilitiesEqual(List<Vulnerability> existing, List<Vulnerability> updated) {
        // compare as sets, ignoring order and duplicates
        if (!new HashSet<>(existing).containsAll(updated)) {
            return false;
        }

        return new HashSet<>(updated).containsAll(existing);
    }
}
