/*
 * Runs every registered health check on each GET and returns all results by name, with an overall
 * flag that is true only when each check passed. The HTTP status follows that flag: 200 when
 * healthy, 500 otherwise.
 */
package org.zennoren.forwarder.rest.resources;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.SortedMap;

import org.zennoren.forwarder.rest.models.healthcheck.CheckResult;
import org.zennoren.forwarder.rest.models.healthcheck.HealthCheckResponse;

@Path("health")
@Produces(MediaType.APPLICATION_JSON)
public class HealthCheckResource {

    private final HealthCheckRegistry healthCheckRegistry;

    @Inject
    public HealthCheckResource(HealthCheckRegistry healthCheckRegistry) {
        this.healthCheckRegistry = healthCheckRegistry;
    }

    @GET
    public Response getHealth() {
        // Results come back sorted by check name, so the response lists them in that order.
        final SortedMap<String, HealthCheck.Result> checks = healthCheckRegistry.runHealthChecks();
        // With no checks registered allMatch is true, so the endpoint answers 200.
        final boolean healthy = checks.values().stream().allMatch(HealthCheck.Result::isHealthy);

        final HealthCheckResponse.Builder responseBuilder = HealthCheckResponse.builder();
        responseBuilder.healthy(healthy);
        checks.forEach((name, result) -> responseBuilder.addResult(name, CheckResult.fromDropwizardResult(result)));

        if (healthy) {
            return Response.ok().entity(responseBuilder.build()).build();
        }
        // An unhealthy result still carries the full body, so clients can see which check failed.
        return Response.serverError().entity(responseBuilder.build()).build();
    }
}
