// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry.rest;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.graylog2.plugin.PluginModule;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.telemetry.TelemetryDataProvider;
import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * GET /telemetry/user: what the data providers give for the current user, and the metrics of each
 * registered metric supplier (by name) that has something to report.
 */
@Path("/telemetry")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class TelemetryResource extends RestResource {
    private final com.google.inject.Injector injector;

    @Inject
    public TelemetryResource(com.google.inject.Injector injector) {
        this.injector = injector;
    }

    @GET
    @Path("/user")
    public Map<String, Object> user() {
        final Map<String, Object> data = new LinkedHashMap<>();
        final String userId = getCurrentUser().getId();
        for (TelemetryDataProvider provider : injector.getInstance(Key.get(new TypeLiteral<Set<TelemetryDataProvider>>() {}))) {
            data.putAll(provider.provide(userId));
        }
        final Map<String, Object> metrics = new TreeMap<>();
        injector.getInstance(Key.get(new TypeLiteral<Map<String, TelemetryMetricSupplier>>() {}, Names.named(PluginModule.TELEMETRY_METRIC_PROVIDERS)))
                .forEach((name, supplier) -> supplier.get().map(TelemetryEvent::metrics).ifPresent(values -> metrics.put(name, values)));
        data.put("metrics", metrics);
        return data;
    }
}
