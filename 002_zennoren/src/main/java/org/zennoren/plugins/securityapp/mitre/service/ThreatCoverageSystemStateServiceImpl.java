package org.zennoren.plugins.securityapp.mitre.service;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.coverage.CoverageCalculator;

/**
 * Reads the coverage tree once and rates it and each of its tactics with the coverage calculator.
 * Without the lookup tables the names are unknown, so the state says so and holds no tactics.
 */
public class ThreatCoverageSystemStateServiceImpl implements ThreatCoverageSystemStateService {
    private final MitreStatusService mitreStatusService;
    private final CoverageCalculator coverageCalculator;

    @Inject
    public ThreatCoverageSystemStateServiceImpl(MitreStatusService mitreStatusService, CoverageCalculator coverageCalculator) {
        this.mitreStatusService = mitreStatusService;
        this.coverageCalculator = coverageCalculator;
    }

    @Override
    public ThreatCoverageSystemState getSystemState() {
        if (!mitreStatusService.requiredLookupTablesPresent()) {
            return new ThreatCoverageSystemState(false, 0, Map.of());
        }
        final MitreNode root = mitreStatusService.status();
        final Map<String, Integer> tactics = new LinkedHashMap<>();
        mitreStatusService.tacticNames().forEach((id, name) ->
                root.findById(id).ifPresent(tactic -> tactics.put(name, coverageCalculator.coverage(tactic))));
        return new ThreatCoverageSystemState(true, coverageCalculator.coverage(root), tactics);
    }
}
