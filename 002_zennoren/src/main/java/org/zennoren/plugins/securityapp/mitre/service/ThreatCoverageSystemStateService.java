package org.zennoren.plugins.securityapp.mitre.service;

/**
 * The state of the threat coverage: whether its lookup tables are installed, the overall coverage
 * and the coverage of each tactic.
 */
public interface ThreatCoverageSystemStateService {
    ThreatCoverageSystemState getSystemState();
}
