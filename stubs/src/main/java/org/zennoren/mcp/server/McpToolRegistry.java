// Stand-in for the host server's MCP tool registry: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;

/** The MCP tools that plug-ins register with addMcpTool, by name. */
@Singleton
public class McpToolRegistry {
    private final Map<String, Tool<?, ?>> tools;

    @Inject
    public McpToolRegistry(Map<String, Tool<?, ?>> tools) {
        this.tools = tools;
    }

    public Map<String, Tool<?, ?>> all() {
        return tools;
    }

    public Optional<Tool<?, ?>> get(String name) {
        return Optional.ofNullable(tools.get(name));
    }
}
