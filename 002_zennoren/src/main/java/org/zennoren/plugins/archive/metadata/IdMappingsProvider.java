/*
 * Builds a new IdMappings snapshot on each get() call. It queries the stream, input and node
 * services and turns each result into a map from id to stream title, input title or node hostname.
 */
package org.zennoren.plugins.archive.metadata;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.stream.Collectors;

import org.graylog2.cluster.Node;
import org.graylog2.cluster.NodeService;
import org.graylog2.inputs.Input;
import org.graylog2.inputs.InputService;
import org.graylog2.streams.StreamService;

public class IdMappingsProvider implements Provider<IdMappings> {
    private final StreamService streamService;
    private final InputService inputService;
    private final NodeService nodeService;

    @Inject
    public IdMappingsProvider(StreamService streamService, InputService inputService, NodeService nodeService) {
        this.streamService = streamService;
        this.inputService = inputService;
        this.nodeService = nodeService;
    }

    @Override
    public IdMappings get() {
        Map<String, String> streamIds;
        // Try-with-resources closes the stream returned by streamAllDTOs once it has been
        // collected.
        try (var stream = streamService.streamAllDTOs()) {
            // Collectors.toMap throws IllegalStateException on a repeated id and
            // NullPointerException on a null title; the input and node maps below follow the same
            // rule.
            streamIds = stream.collect(Collectors.toMap(org.graylog2.plugin.streams.Stream::getId,
                    org.graylog2.plugin.streams.Stream::getTitle));
        }
        Map<String, String> inputIds = inputService.all()
                .stream()
                .collect(Collectors.toMap(Input::getId, Input::getTitle));
        // Only nodes returned by allActive are included, so a node not reported as active has no
        // entry.
        Map<String, String> nodeIds = nodeService.allActive().values()
                .stream()
                .collect(Collectors.toMap(Node::getNodeId, Node::getHostname));

        return IdMappings.create(streamIds, inputIds, nodeIds);
    }
}
