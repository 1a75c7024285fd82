/*
 * Fetches Defender for Endpoint machines and their vulnerabilities for one tenant. Each fetch
 * picks the API host and the token scope from the tenant's deployment type and builds one request
 * through the base class. It then flattens the pages that fetchAllPages returns into a single
 * list.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msdefender;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.plugins.securityapp.asset.sources.client.MSConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.MSConnectorConfig;
import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;

/**
 * Calls the Microsoft Defender for Endpoint API of the tenant's cloud.
 */
public class MSDefenderConnector extends MSConnector {
    @Inject
    public MSDefenderConnector(OkHttpClient okHttpClient, ObjectMapper objectMapper, EncryptedValueService encryptedValueService) {
        super(okHttpClient, objectMapper, encryptedValueService);
    }

    /**
     * A page whose value list is missing adds nothing, so a reply without machines gives an empty
     * list instead of failing on null.
     */
    public List<MSDefenderMachine> fetchMachines(MSConnectorConfig config) throws IOException {
        final Request request = buildRequest(config, apiUri(config.deploymentType()) + "/api/machines", tokenScope(config.deploymentType()), true);
        return fetchAllPages(request, MSDefenderMachinesResponse.class).stream()
                .flatMap(page -> page.machines() == null ? Stream.empty() : page.machines().stream())
                .toList();
    }

    /**
     * Works like fetchMachines, against the endpoint that lists the tenant's machine and CVE
     * pairs.
     */
    public List<MSDefenderVulnerabilitiesResponse.MachineVulnerability> fetchMachineVulnerabilities(MSConnectorConfig config) throws IOException {
        final Request request = buildRequest(config, apiUri(config.deploymentType()) + "/api/vulnerabilities/machinesVulnerabilities",
                tokenScope(config.deploymentType()), true);
        return fetchAllPages(request, MSDefenderVulnerabilitiesResponse.class).stream()
                .flatMap(page -> page.vulnerabilities() == null ? Stream.empty() : page.vulnerabilities().stream())
                .toList();
    }

    static String tokenScope(MSDeploymentType deploymentType) {
        return apiUri(deploymentType) + "/.default";
    }

    static String apiUri(MSDeploymentType deploymentType) {
        // The switch has no default, so a new deployment type will not compile until it gets a
        // host here. US_DOD has a host of its own, although MSDeploymentType gives it the same
        // sign-in host as US_GOV.
        return switch (deploymentType) {
            case GLOBAL -> "https://api.securitycenter.microsoft.com";
            case US_GOV -> "https://api-gcc.securitycenter.microsoft.us";
            case US_DOD -> "https://api-gov.securitycenter.microsoft.us";
        };
    }
}
