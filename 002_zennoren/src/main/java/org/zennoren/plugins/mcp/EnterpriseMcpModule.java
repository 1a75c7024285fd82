/*
 * Plugin module that binds the MCP server's extras. It registers one JSON schema module, and then
 * fourteen MCP tools covering assets, vulnerabilities, investigations, threat coverage, content
 * packs and security events. configure() first sets up the schema-module binder and registers
 * InvestigationChoicesModule, which adds status and priority choice lists to the investigation
 * tool parameter schemas. It then sets up the MCP tool binder and adds each tool under the tool's
 * own NAME constant. A new tool needs one addMcpTool line with its NAME and class.
 */
package org.zennoren.plugins.mcp;

import org.zennoren.plugins.mcp.jsonschemautils.InvestigationChoicesModule;
import org.zennoren.plugins.mcp.tools.assets.DescribeAssetsTool;
import org.zennoren.plugins.mcp.tools.assets.ListAssetsTool;
import org.zennoren.plugins.mcp.tools.assets.ListVulnerabilitiesTool;
import org.zennoren.plugins.mcp.tools.illuminate.ListIlluminatePacksTool;
import org.zennoren.plugins.mcp.tools.investigations.CreateInvestigationTool;
import org.zennoren.plugins.mcp.tools.investigations.GetPossibleInvestigationValuesTool;
import org.zennoren.plugins.mcp.tools.investigations.ListInvestigationsTool;
import org.zennoren.plugins.mcp.tools.investigations.UpdateInvestigationTool;
import org.zennoren.plugins.mcp.tools.mitre.DescribeThreatCoverageTool;
import org.zennoren.plugins.mcp.tools.securityevents.DescribeEventProceduresTool;
import org.zennoren.plugins.mcp.tools.securityevents.DescribeSecurityEventsTool;
import org.zennoren.plugins.mcp.tools.securityevents.ListNewSecurityEventsTool;
import org.zennoren.plugins.mcp.tools.securityevents.ListSecurityEventsByAssetTool;
import org.zennoren.plugins.mcp.tools.securityevents.UpdateSecurityEventsTool;
import org.graylog2.Configuration;
import org.graylog2.plugin.PluginModule;

public class EnterpriseMcpModule extends PluginModule {
    private final Configuration configuration;

    public EnterpriseMcpModule() {
        // The no-argument constructor leaves configuration null, so any code that reads this field
        // must handle null.
        this.configuration = null;
    }

    public EnterpriseMcpModule(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        // Initialize the SchemaModule binder framework
        schemaModuleBinder();

        // Register InvestigationChoicesModule
        addSchemaModule(InvestigationChoicesModule.class);

        // Initialize the MCP tool binder framework
        mcpToolBinder();

        // Register all MCP tools
        addMcpTool(ListAssetsTool.NAME, ListAssetsTool.class);
        // Each entry pairs a tool's NAME constant with its class, so a tool's registered name
        // comes from that class rather than from this module.
        addMcpTool(DescribeAssetsTool.NAME, DescribeAssetsTool.class);
        addMcpTool(ListInvestigationsTool.NAME, ListInvestigationsTool.class);
        addMcpTool(DescribeThreatCoverageTool.NAME, DescribeThreatCoverageTool.class);
        addMcpTool(CreateInvestigationTool.NAME, CreateInvestigationTool.class);
        addMcpTool(UpdateInvestigationTool.NAME, UpdateInvestigationTool.class);
        addMcpTool(GetPossibleInvestigationValuesTool.NAME, GetPossibleInvestigationValuesTool.class);
        addMcpTool(ListIlluminatePacksTool.NAME, ListIlluminatePacksTool.class);
        addMcpTool(ListNewSecurityEventsTool.NAME, ListNewSecurityEventsTool.class);
        addMcpTool(ListSecurityEventsByAssetTool.NAME, ListSecurityEventsByAssetTool.class);
        addMcpTool(UpdateSecurityEventsTool.NAME, UpdateSecurityEventsTool.class);
        addMcpTool(DescribeSecurityEventsTool.NAME, DescribeSecurityEventsTool.class);
        addMcpTool(DescribeEventProceduresTool.NAME, DescribeEventProceduresTool.class);
        addMcpTool(ListVulnerabilitiesTool.NAME, ListVulnerabilitiesTool.class);
    }
}
