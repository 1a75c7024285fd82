package org.zennoren.plugins.securityapp.mitre.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.graylog2.lookup.LookupTable;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the MITRE coverage tree from the tags of the active bundle's spotlight packs and the
 * Sigma rules carrying those tags.
 */
public class MitreStatusServiceImpl implements MitreStatusService {
    private static final Logger LOG = LoggerFactory.getLogger(MitreStatusServiceImpl.class);
    public static final String TACTIC_NAME_LUT_NAME = "core_mitre_tactic_uid_to_name_map";
    public static final String TECHNIQUE_NAME_LUT_NAME = "core_mitre_technique_uid_to_name_map";
    public static final String TECHNIQUE_TACTICS_LUT_NAME = "core_mitre_multi_tactic_uid_to_technique_uid_map";
    private final BundleManagementService bundleManagementService;
    private final DBSigmaRuleService dbRuleService;
    private final LookupTable tacticNameLut;
    private final LookupTable techniqueNameLut;
    private final LookupTable techniqueTacticsLut;

    @Inject
    public MitreStatusServiceImpl(BundleManagementService bundleManagementService,
                                  DBSigmaRuleService dbRuleService, LookupTableService lookupTableService) {
        this.bundleManagementService = bundleManagementService;
        this.dbRuleService = dbRuleService;
        // Tables are fetched once at construction, and these instances are used for the lifetime
        // of the service.
        tacticNameLut = lookupTableService.getTable(TACTIC_NAME_LUT_NAME);
        techniqueNameLut = lookupTableService.getTable(TECHNIQUE_NAME_LUT_NAME);
        techniqueTacticsLut = lookupTableService.getTable(TECHNIQUE_TACTICS_LUT_NAME);
    }

    @Override
    public MitreNode status() {
        Optional<BundleRecord> bundle = bundleManagementService.getActiveBundle();

        if (bundle.isPresent()) {
            // Tags from all packs are merged, so a tag shared by several packs counts once.
            Set<String> tags = bundle.get().spotlightPacks().stream()
                    .flatMap(pack -> pack.tags().stream())
                    .collect(Collectors.toSet());

            // The id set and the support map both come from the same tag set, so the tree holds
            // only ids tagged in the active packs.
            Map<String, Map<String, Boolean>> supportStatuses = getSigmaRuleSupportStatus(tags);
            Set<String> mitreIds = getIdsForTags(tags);
            try {
                return createNode("Enterprise", mitreIds, supportStatuses);
            } catch (MitreParsingException e) {
                // Parsing failures surface to callers of status() as unchecked exceptions.
                throw new RuntimeException(e);
            }
        }

        // If there is no Active Bundle return an empty node.
        return new MitreNode("Enterprise", "Enterprise", 0, 0, List.of());
    }

    /**
     * Gets all mitre objects referenced by the given tags.
     * <p>
     * The result includes all tactics, techniques, and sub techniques referenced directly in the tags as well as the ones necessary to support the hierarchy.
     * For example, if a tag references the sub-technique "T1003.001", both tactic "TA0006" and technique "T1003" must be included to support the hierarchy.
     *
     * @param tags Tags to parse
     * @return Set of unique ids referenced in the tags
     */
    private Set<String> getIdsForTags(Collection<String> tags) {
        // A set, so a tactic reached through several techniques is added once.
        Set<String> mitreIds = new HashSet<>();

        for (String tag : tags) {
            try {
                String id = MitreUtils.getMitreIdFromTag(tag);
                // An id whose uppercase form does not start with T is typed NONE.
                switch (MitreUtils.getMitreType(id)) {
                    case NONE -> {
                        // Tags without a MITRE type are skipped.
                    }
                    case TACTIC -> {
                        mitreIds.add(id);
                    }
                    case TECHNIQUE -> {
                        mitreIds.add(id);
                        // Add tactics associated with this technique.
                        mitreIds.addAll(lookupTacticIdsForTechnique(id));
                    }
                    case SUB_TECHNIQUE -> {
                        // For T1003.001, the technique T1003 and its tactics are added too, so the
                        // sub-technique has a path from the root.
                        String techniqueId = MitreUtils.parseTechniqueIdFromSubTechniqueId(id);
                        mitreIds.add(id);
                        mitreIds.add(techniqueId);
                        mitreIds.addAll(lookupTacticIdsForTechnique(techniqueId));
                    }
                }
            } catch (MitreParsingException | MitreStatusException e) {
                // A failed tactic lookup skips the rest of the tag. A technique id added before
                // the lookup stays in the set, but it never gets a tactic parent and so never
                // appears in the tree.
                LOG.error("Unable to process tag [{}].", tag, e);
            }
        }
        return mitreIds;
    }

    /**
     * Recursively creates {@link MitreNode} elements to support the given mitre object and all children.
     * <p>
     * Each node represents one MITRE ATT&CK object.
     * There are three types of objects:
     * <ul>
     *     <li>Tactics - Represent the "why" of an attack technique. "The adversary's tactical goal: the reason for performing an action."</li>
     *     <li>Techniques - Represent "how" an adversary achieves a tactical goal. "The means by which an adversary achieves a tactical goal."</li>
     *     <li>Sub Techniques - More precise descriptions of behaviors within a technique.</li>
     * </ul>
     * A single mitre object may reference many {@link SigmaRuleDto} records in the system, and each rule may, in turn, reference many objects.
     * {@link MitreNode} records are organized to represent the hierarchy of the objects themselves.
     *
     * @param id                  Mitre object ID. Allowed formats are "TA[0-9]{4}", "T[0-9]{4}", and "T[0-9]{4}.[0-9]{3}".
     * @param ids                 List of mitre object IDs referenced in the system.
     * @param entitySupportStatus Map of objects (by ID) -> Map of rules (by ID) -> enabled status. Includes only objects referenced in the list of ids (in other words, this list is scoped to the objects that actually exist in the system).
     * @return {@link MitreNode} representing the mitre object
     */
    private MitreNode createNode(String id, Collection<String> ids, Map<String, Map<String, Boolean>> entitySupportStatus) throws MitreParsingException {
        // Recursion starts at "Enterprise", the level 0 root.
        String name = lookupNameForId(id);

        // since the status map is built from actual rules, it will not contain entries for objects not found in the system
        Map<String, Boolean> tagStatuses = entitySupportStatus.get(id);
        // Counts distinct rules per id. For example, {r1: true, r2: false} gives 2 supporting and
        // 1 enabled.
        int supportingCount = tagStatuses != null ? tagStatuses.size() : 0;
        int enabledCount = tagStatuses != null ? Math.toIntExact(tagStatuses.values().stream().filter(Boolean::booleanValue).count()) : 0;

        // Every call scans all ids. A technique with several tactics is built again as a separate
        // child under each of them.
        List<String> childIds = ids.stream().filter(childId -> isParent(id, childId)).toList();

        List<MitreNode> children = new ArrayList<>();
        for (String child : childIds) {
            children.add(createNode(child, ids, entitySupportStatus));
        }

        return new MitreNode(id, name, supportingCount, enabledCount, children);
    }


    /**
     * Determines if one MitreObject is a child of another.
     *
     * @param parentId Candidate parent object id
     * @param childId  Candidate child object id
     * @return true if child is child of parent
     */
    private boolean isParent(String parentId, String childId) {
        // Levels follow MitreType order: root 0, tactic 1, technique 2, sub-technique 3. Requiring
        // a strictly deeper child rules out self-links and cycles.
        if (MitreUtils.getNodeLevel(parentId) >= MitreUtils.getNodeLevel(childId)) {
            return false;
        }

        try {
            return switch (MitreUtils.getMitreType(childId)) {
                // Tactics attach only to the root.
                case TACTIC -> parentId.equals("Enterprise");
                case TECHNIQUE -> {
                    // Technique parentage comes from the lookup table, not from the ID text.
                    Set<String> tacticIds = lookupTacticIdsForTechnique(childId);
                    yield tacticIds.contains(parentId);
                }
                // Substring match. T1003 matches T1003.001, and both are uppercased before they
                // get here.
                case SUB_TECHNIQUE -> childId.contains(parentId);
                default -> // Should not happen
                        false;
            };
        } catch (MitreStatusException e) {
            // Log an error and return false since this call cannot throw any exceptions.
            LOG.error("Unable to process tag [{}].", childId, e);
        }

        return false;
    }

    /**
     * Returns the enabled status of all Sigma rules supporting each MITRE tag used by our existing rules.
     *
     * @param tags Set of MITRE tags to include in the results
     * @return Map of MITRE ID -> Sigma rule ID -> enabled
     */
    public Map<String, Map<String, Boolean>> getSigmaRuleSupportStatus(Set<String> tags) {
        Map<String, Map<String, Boolean>> tagToRulesMap = new HashMap<>();
        // try-with-resources closes the database stream even if processing a rule throws.
        try (Stream<SigmaRuleDto> stream = dbRuleService.streamWithTags(tags)) {
            stream.forEach(rule -> {
                // Null tags become an empty list. The copy is needed because retainAll mutates it.
                List<String> ruleTags = new ArrayList<>(MoreObjects.firstNonNull(rule.parsedRule().tags(), List.of()));
                // Keeps only the requested tags, so unrelated tags on a rule never enter the map.
                ruleTags.retainAll(tags);
                for (String tag : ruleTags) {
                    try {
                        String mitreId = MitreUtils.getMitreIdFromTag(tag);
                        // Keys are normalized IDs, so tags that differ only in case or the
                        // "attack." prefix share one entry. A rule seen twice under one ID just
                        // overwrites its own status.
                        Map<String, Boolean> ruleEnabledStatus = tagToRulesMap.getOrDefault(mitreId, new HashMap<>());
                        ruleEnabledStatus.put(rule.id(), rule.enabled());
                        tagToRulesMap.put(mitreId, ruleEnabledStatus);
                    } catch (MitreParsingException e) {
                        LOG.warn("Tag [{}] is not a properly formatted MITRE tag.", tag, e);
                    }
                }
            });
        }

        return tagToRulesMap;
    }

    /**
     * Returns name for a given MITRE ATT&CK ID.
     * <p>
     * Lookup is based on Graylog core lookup tables.
     *
     * @param id Alphanumeric Mitre tag.
     * @return Common name for the given ID or an empty string if ID was not found.
     */
    @Override
    public String lookupNameForId(String id) {
        // The synthetic root has no lookup table entry.
        if (id.equals("Enterprise")) {
            return "Enterprise";
        }

        return switch (MitreUtils.getMitreType(id)) {
            case TACTIC -> lookupName(id, tacticNameLut);
            case TECHNIQUE, SUB_TECHNIQUE -> lookupName(id, techniqueNameLut);
            // Returns null here, unlike the empty string returned when a lookup fails.
            default -> // Do not return any name.
                    null;
        };
    }

    @Override
    public boolean requiredLookupTablesPresent() {
        return tacticNameLut != null && techniqueNameLut != null && techniqueTacticsLut != null;
    }

    private String lookupName(String id, LookupTable lookupTable) {
        // Lookup keys are uppercase.
        LookupResult result = lookupTable.lookup(id.toUpperCase(Locale.ROOT));
        if (result == null) {
            LOG.warn("Unable to lookup name for ID [{}] in lookup table [{}].", id, lookupTable.name());
            return "";
        } else {
            // The table value is expected to be a String. Any other type fails the cast.
            return (String) result.singleValue();
        }
    }

    /**
     * Returns all MITRE tactics (parent IDs) for a given technique ID.
     * <p>
     * Lookup is based on Graylog core lookup tables.
     *
     * @param techniqueId ID of the technique to lookup
     * @return Set of IDs for all MITRE tactics associated with the given technique ID
     */
    private Set<String> lookupTacticIdsForTechnique(String techniqueId) throws MitreStatusException {
        LookupResult result = techniqueTacticsLut.lookup(techniqueId.toUpperCase(Locale.ROOT));
        // An empty value is treated like a missing one, so a technique without tactics always
        // throws rather than yielding an empty set.
        if (result == null || Strings.isNullOrEmpty((String) result.singleValue())) {
            LOG.error("Unable to lookup tactics for technique ID [{}] in lookup table [{}].", techniqueId, techniqueTacticsLut.name());
            throw new MitreStatusException("Unable to lookup tactics for technique ID: " + techniqueId);
        }

        String tacticsString = (String) result.singleValue();
        // Values are pipe-separated: "TA0006|TA0004" gives {TA0006, TA0004}. Set.of throws
        // IllegalArgumentException if a tactic repeats.
        return tacticsString != null ? Set.of(tacticsString.split("\\|")) : Set.of();
    }
}
