/*
 * Maps four MCP server audit keys (protocol, resource, prompt and tool) to format descriptors that
 * render audit entries as readable messages. Each descriptor reads sessionId from the entry's key.
 * It reads its other attributes by JSON path from the audited request and defines one message
 * template per action. Every placeholder name used in these templates refers to an attribute
 * declared in the same descriptor, so adding a placeholder means adding its attribute too.
 */
package org.zennoren.plugins.mcp;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

public class McpServerAuditEventTypes {
    /**
     * One shared URN builder produces the plugin URN for all four descriptors.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * ImmutableMap's builder throws IllegalArgumentException at build() if a key is added twice,
     * so each audit key must be unique. The resulting map cannot be modified.
     */
    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put(
                "mcp_server:protocol",
                FormatDescriptor.buildObject(
                        URN.pluginURN("mcp_server", "protocol")
                )
                        .addAttributeFromKey("sessionId")
                        .addAttribute("capabilities", "$.request.capabilities")
                        .addAttribute("protocolVersion", "$.request.protocolVersion")
                        .addAttribute("clientInfo", "$.request.clientInfo")
                        .addAction("initialize", "Connection from MCP client ${clientInfo.name(unknown)} ${clientInfo.version(unknown version)} using ${protocolVersion}.")
                        .build()
        )
            .put(
                    "mcp_server:resource",
                    FormatDescriptor.buildObject(
                            URN.pluginURN("mcp_server", "resource")
                    )
                            .addAttributeFromKey("sessionId")
                            .addAttribute("uri", "$.request.uri")
                            .addAction("list", "Listed available resources")
                            .addAction("read_templates", "Listed available resource templates.")
                            .addAction("read", "Read resource uri \"${uri}\"")
                            .build()
            )
            .put(
                    "mcp_server:prompt",
                    FormatDescriptor.buildObject(
                                    URN.pluginURN("mcp_server", "prompt")
                            )
                            .addAttributeFromKey("sessionId")
                            .addAttribute("name", "$.request.name")
                            .addAttribute("arguments", "$.request.arguments")
                            .addAction("list", "Listed available prompts")
                            .addAction("get", "Read prompt \"${name}\"${ with arguments: ,arguments,}.")
                            .build()
            )
            .put(
                    "mcp_server:tool",
                    FormatDescriptor.buildObject(
                                    URN.pluginURN("mcp_server", "tool")
                            )
                            .addAttributeFromKey("sessionId")
                            .addAttribute("name", "$.request.name")
                            .addAttribute("arguments", "$.request.arguments")
                            .addAction("list", "Listed available MCP tools")
                            .addAction("call", "Called MCP tool \"${name}\"${ with arguments: ,arguments,}.")
                            .build()
            ).build();
}
