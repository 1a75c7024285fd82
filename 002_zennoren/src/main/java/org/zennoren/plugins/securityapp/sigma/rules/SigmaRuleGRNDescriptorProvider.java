/*
 * Gives a display title for a Sigma rule GRN, used wherever such a GRN has to be shown.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import jakarta.inject.Inject;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;

public class SigmaRuleGRNDescriptorProvider implements GRNDescriptorProvider {
    private final SigmaRuleService sigmaRuleService;

    @Inject
    public SigmaRuleGRNDescriptorProvider(final SigmaRuleService sigmaRuleService) {
        this.sigmaRuleService = sigmaRuleService;
    }

    @Override
    public GRNDescriptor get(final GRN grn) {

        // Any exception from the lookup, whether the rule is missing or the load fails, becomes a
        // descriptor whose title is an error text naming the GRN, so get never throws.
        try {
            return GRNDescriptor.create(grn, sigmaRuleService.getRule(grn.entity()).title());
        } catch (final Exception e) {
            return GRNDescriptor.create(grn, "ERROR: Sigma rule for <" + grn + "> not found!");
        }
    }
}
