package org.zennoren.plugins.securityapp.mitre.service;

import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;

/**
 * The event source products this system has seen, to tell whether a Sigma rule can match anything
 * here.
 */
public interface EventSourceProductCache {
    /**
     * Whether the rule can match: it names no log source product, or the product is one that was
     * seen. While no product is known at all, every rule counts as able to match.
     */
    boolean canMatch(SigmaRuleDto rule);
}
