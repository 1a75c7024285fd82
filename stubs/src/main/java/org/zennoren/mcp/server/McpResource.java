// Stand-in for the host server's MCP endpoint: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import org.apache.shiro.SecurityUtils;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.views.search.permissions.SearchUser;

import java.util.Map;

/**
 * The host's MCP server, reduced to JSON-RPC over one POST: initialize, tools/list and tools/call
 * of the tools that plug-ins register with addMcpTool. A tool that fails gives a result marked
 * isError with the failure's message, as MCP wants for tool errors.
 */
@Path("/mcp")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class McpResource {
    static final String PROTOCOL_VERSION = "2025-06-18";

    private final McpToolRegistry tools;
    private final ObjectMapper objectMapper;

    @Inject
    public McpResource(McpToolRegistry tools, ObjectMapper objectMapper) {
        this.tools = tools;
        this.objectMapper = objectMapper;
    }

    @POST
    public ObjectNode request(JsonNode request, @Context SearchUser searchUser) {
        final ObjectNode response = objectMapper.createObjectNode().put("jsonrpc", "2.0");
        response.set("id", request.get("id"));
        final JsonNode params = request.path("params");
        switch (request.path("method").asText()) {
            case "initialize" -> {
                final ObjectNode result = response.putObject("result").put("protocolVersion", PROTOCOL_VERSION);
                result.putObject("capabilities").putObject("tools");
                result.putObject("serverInfo").put("name", "host").put("version", "0");
            }
            case "tools/list" -> {
                final var list = response.putObject("result").putArray("tools");
                tools.all().forEach((name, tool) -> list.addObject()
                        .put("name", name)
                        .put("title", tool.title())
                        .put("description", tool.description())
                        .set("inputSchema", tool.inputSchema()));
            }
            case "tools/call" -> {
                final Tool<?, ?> tool = tools.get(params.path("name").asText()).orElse(null);
                if (tool == null) {
                    return error(response, -32602, "Unknown tool: " + params.path("name").asText());
                }
                final PermissionHelper permissionHelper = new PermissionHelper(SecurityUtils.getSubject(), searchUser);
                final Map<String, Object> arguments = objectMapper.convertValue(params.path("arguments"), Map.class);
                final ObjectNode result = response.putObject("result");
                try {
                    result.putArray("content").addObject().put("type", "text").put("text", callTool(tool, permissionHelper, arguments));
                    result.put("isError", false);
                } catch (RuntimeException e) {
                    result.putArray("content").addObject().put("type", "text").put("text", String.valueOf(e.getMessage()));
                    result.put("isError", true);
                }
            }
            default -> {
                return error(response, -32601, "Method not found: " + request.path("method").asText());
            }
        }
        return response;
    }

    private static <O> String callTool(Tool<?, O> tool, PermissionHelper permissionHelper, Map<String, Object> arguments) {
        return tool.outputText(tool.call(permissionHelper, arguments));
    }

    private static ObjectNode error(ObjectNode response, int code, String message) {
        response.putObject("error").put("code", code).put("message", message);
        return response;
    }
}
