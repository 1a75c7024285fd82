/*
 * Exposes the threat-coverage system state as a tool whose result is JSON text. The constructor
 * passes the base Tool the mapper, the schema generator, type tokens inferred from the class's
 * generic arguments, the tool name, a title and a description. Each call to apply first checks the
 * license, then the read permission. It then serializes whatever the state service returns, using
 * the mapper the base class holds. Parameters has no properties, so a call carries nothing that
 * changes the result.
 */
package org.zennoren.plugins.mcp.tools.mitre;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateService;

public class DescribeThreatCoverageTool extends Tool<DescribeThreatCoverageTool.Parameters, String> {

    /**
     * Passed to the base constructor as the tool's name; the value is read when each instance is
     * constructed.
     */
    public static String NAME = "get_mitre_threat_coverage";
    private final ThreatCoverageSystemStateService threatCoverageSystemStateService;
    private final LicenseCheck licenseCheck;

    @Inject
    public DescribeThreatCoverageTool(ObjectMapper objectMapper,
                                      SchemaGeneratorProvider schemaGeneratorProvider, SecurityLicenseChecker securityLicenseCheck,
                                      ThreatCoverageSystemStateService threatCoverageSystemStateService) {
        super(objectMapper,
                schemaGeneratorProvider,
                new TypeReference<>() {
                },
                new TypeReference<>() {
                },
                NAME,
                "Get MITRE ATT&CK threat coverage information.",
                """
        Threat coverage statistics and system state
        """
        );
        this.threatCoverageSystemStateService = threatCoverageSystemStateService;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // The license check runs before the permission check, so an unlicensed call fails whatever
        // permissions the caller holds.
        McpLicenseCheck.checkLicense(licenseCheck);
        permissionHelper.checkPermission("graylog_security:read");
        try {
            // Serialization failures are rethrown unchecked because apply declares no checked
            // exceptions.
            return getObjectMapper().writeValueAsString(threatCoverageSystemStateService.getSystemState());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @AutoValue
    @JsonDeserialize(builder = Parameters.Builder.class)
    public static abstract class Parameters {

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {

            public abstract Parameters build();

            @JsonCreator
            public static Builder create() {
                return new AutoValue_DescribeThreatCoverageTool_Parameters.Builder();
            }
        }
    }
}
