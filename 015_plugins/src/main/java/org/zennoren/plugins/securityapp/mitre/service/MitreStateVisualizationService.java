package org.zennoren.plugins.securityapp.mitre.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.resource.ListResponse;

/**
 * Service for generating summary data for Mitre Summary table view.
 */
public class MitreStateVisualizationService {

    /**
     * Returns a summary of all children of a given Mitre node.
     *
     * @param parentNodeId ID of the parent node
     * @param rootNode Mitre coverage model
     * @return List response with a row for each child of the given parent node
     */
    public ListResponse<MitreRow> childrenState(final String parentNodeId, final MitreNode rootNode) {
        // A null id selects the root itself. An id not found in the tree gives an empty Optional
        // and so an empty response.
        Optional<MitreNode> parent = parentNodeId == null ? Optional.of(rootNode) : rootNode.findById(parentNodeId);
        return parent.map(mitreNode -> {
            // Limit children to those that have entity support. If no children have entity support, or there are no children at all, the list will be empty.
            List<MitreRow> rows = mitreNode.children().stream()
                    .filter(child -> child.totalSupportingEntities() > 0)
                    .map(child -> {
                        // The fully covered count covers every grandchild, including those without
                        // entity support. For example, grandchildren with coverage 100, 80 and 100
                        // give 2 out of 3.
                        return new MitreRow(
                                child.id(),
                                child.name(),
                                child.coverage(),
                                (int) child.children().stream()
                                        .mapToInt(MitreNode::coverage)
                                        .filter(cov -> cov == 100)
                                        .count(),
                                child.children().size()
                        );
                    })
                    .collect(Collectors.toList());
            // The total is the number of rows returned. No paging is applied.
            return new ListResponse<>(rows.size(), rows);
        }).orElse(new ListResponse<>(0L, List.of()));
    }
}
