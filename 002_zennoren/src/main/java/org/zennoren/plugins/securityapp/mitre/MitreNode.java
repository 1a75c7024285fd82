package org.zennoren.plugins.securityapp.mitre;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * One MITRE ATT&CK object in the coverage tree (the root "Enterprise", a tactic, technique or
 * sub-technique) with the number of rules that support it and how many of those are enabled.
 */
public record MitreNode(@JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("total_supporting_entities") int totalSupportingEntities,
                        @JsonProperty("enabled_entities") int enabledEntities,
                        @JsonProperty("children") List<MitreNode> children) {

    /** The share of supporting rules that are enabled, in percent (0 when no rule supports it). */
    @JsonProperty("coverage")
    public int coverage() {
        return totalSupportingEntities == 0 ? 0 : enabledEntities * 100 / totalSupportingEntities;
    }

    /** This node or the first node below it with the given id. */
    @JsonIgnore
    public Optional<MitreNode> findById(String nodeId) {
        if (id.equals(nodeId)) {
            return Optional.of(this);
        }
        return children.stream()
                .map(child -> child.findById(nodeId))
                .flatMap(Optional::stream)
                .findFirst();
    }
}
