package org.zennoren.plugins.securityapp.mitre.service.coverage;

import org.zennoren.plugins.securityapp.mitre.MitreNode;

/**
 * Coverage through the tree: a node without children counts its share of enabled supporting rules;
 * a node with children is the average of its children, so a tactic with one well-covered technique
 * among many uncovered ones scores low.
 */
public class ComplexCoverageCalculator implements CoverageCalculator {
    @Override
    public int coverage(MitreNode node) {
        if (node.children() == null || node.children().isEmpty()) {
            return node.coverage();
        }
        final int sum = node.children().stream().mapToInt(this::coverage).sum();
        return sum / node.children().size();
    }
}
