/*
 * Finds the entities that must share permissions with a given entity, linking each Sigma rule to
 * its event definition in both directions. For a Sigma rule GRN it loads the rule and returns the
 * GRN of its event definition. For an event definition GRN it returns the GRNs of every rule that
 * service lists for that definition.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaGRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.security.shares.SyncedEntitiesResolver;

public class SigmaEntitiesResolver implements SyncedEntitiesResolver {
    private final GRNRegistry grnRegistry;
    private final SigmaRuleService sigmaRuleService;

    @Inject
    public SigmaEntitiesResolver(final GRNRegistry grnRegistry, final SigmaRuleService sigmaRuleService) {
        this.grnRegistry = grnRegistry;
        this.sigmaRuleService = sigmaRuleService;
    }

    @Nonnull
    @Override
    public Set<GRN> syncedEntities(final GRN primaryEntity) {
        // The check is on the GRN type, so the entity part is treated as a Sigma rule id only in
        // this branch.
        if (SigmaGRNTypes.SIGMA_RULE.equals(primaryEntity.grnType())) {
            final SigmaRuleDto sigmaRuleDto = sigmaRuleService.get(primaryEntity.entity());
            return Set.of(grnRegistry.newGRN(GRNTypes.EVENT_DEFINITION, sigmaRuleDto.eventDefinitionId()));
        } else if (GRNTypes.EVENT_DEFINITION.equals(primaryEntity.grnType())) {
            // Several rules may point at one event definition, so this branch can return more than
            // one GRN, and it returns an empty set when none do.
            final String eventDefinitionId = primaryEntity.entity();
            return sigmaRuleService.getRuleIdsByEventDefinitionId(eventDefinitionId).stream()
                    .map(ruleId -> grnRegistry.newGRN(SigmaGRNTypes.SIGMA_RULE, ruleId))
                    .collect(Collectors.toSet());
        }
        // Any other GRN type has no synced entities.
        return Set.of();
    }
}
