package org.zennoren.plugins.securityapp.sigma;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;

/**
 * The grant type of Sigma rules, used for sharing, entity registration and permissions.
 */
public class SigmaGRNTypes implements GRNTypeProvider {
    public static final GRNType SIGMA_RULE = GRNType.create("sigma_rule");

    @Override
    public Set<GRNType> getTypes() {
        return Set.of(SIGMA_RULE);
    }
}
