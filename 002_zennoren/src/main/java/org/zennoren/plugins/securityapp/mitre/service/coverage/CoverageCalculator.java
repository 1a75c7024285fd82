package org.zennoren.plugins.securityapp.mitre.service.coverage;

import org.zennoren.plugins.securityapp.mitre.MitreNode;

/**
 * The threat coverage of a MITRE node in percent (0 to 100).
 */
public interface CoverageCalculator {
    int coverage(MitreNode node);
}
