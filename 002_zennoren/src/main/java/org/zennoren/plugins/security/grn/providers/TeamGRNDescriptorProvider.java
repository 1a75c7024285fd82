/*
 * Resolves a team GRN to a descriptor titled with the team's name, looking the team up by the
 * GRN's entity id.
 */
package org.zennoren.plugins.security.grn.providers;

import jakarta.inject.Inject;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;

public class TeamGRNDescriptorProvider implements GRNDescriptorProvider {
    private final TeamsService teamsService;

    @Inject
    public TeamGRNDescriptorProvider(TeamsService teamsService) {
        this.teamsService = teamsService;
    }

    @Override
    public GRNDescriptor get(GRN grn) {
        // A missing team yields a descriptor whose title is an error text naming the GRN, instead
        // of an exception.
        return teamsService.get(grn.entity())
                .map(team -> GRNDescriptor.create(grn, team.name()))
                .orElse(GRNDescriptor.create(grn, "ERROR: Team for <" + grn.toString() + "> not found!"));
    }
}
