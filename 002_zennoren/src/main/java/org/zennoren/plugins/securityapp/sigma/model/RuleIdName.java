package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * A stored Sigma rule reduced to its database id, its Sigma rule id (parsed_rule.id) and its title
 * (parsed_rule.title). The database id is null for a rule that is not stored.
 */
public record RuleIdName(@JsonProperty("_id") @Nullable String dbId,
                         @JsonProperty("rule_id") String ruleId,
                         @JsonProperty("rule_title") String ruleTitle) {
}
