/*
 * Maps a tactic identifier to its display name using the map that MitreStatusService.tacticNames()
 * returned once at construction. Identifiers without an entry are returned unchanged.
 */
package org.zennoren.plugins.securityapp.events.model;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

public class TacticNameAdjustment implements Function<String, String> {

    private final Map<String, String> tactics;

    @Inject
    public TacticNameAdjustment(final MitreStatusService mitreStatusService) {
        this.tactics = mitreStatusService.tacticNames();
    }

    @Override
    public String apply(String id) {
        return Optional.ofNullable(this.tactics.get(id)).orElse(id);
    }
}
