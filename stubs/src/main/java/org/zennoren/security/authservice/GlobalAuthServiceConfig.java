// Stand-in for the host server's active auth service setting: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.cluster.ClusterConfigService;

import java.util.Map;
import java.util.Optional;

/** Which stored auth service backend is active (a cluster config), and that backend made by its type's factory. */
@Singleton
public class GlobalAuthServiceConfig {
    private final ClusterConfigService clusterConfigService;
    private final DBAuthServiceBackendService backendService;
    private final Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories;

    @Inject
    public GlobalAuthServiceConfig(ClusterConfigService clusterConfigService,
                                   DBAuthServiceBackendService backendService,
                                   Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories) {
        this.clusterConfigService = clusterConfigService;
        this.backendService = backendService;
        this.backendFactories = backendFactories;
    }

    public Optional<AuthServiceBackendDTO> getActiveBackendConfig() {
        return Optional.ofNullable(clusterConfigService.get(Data.class))
                .flatMap(Data::activeBackend)
                .flatMap(backendService::get);
    }

    public Optional<AuthServiceBackend> getActiveBackend() {
        return getActiveBackendConfig().flatMap(backend ->
                Optional.ofNullable(backendFactories.get(backend.config().type())).map(factory -> factory.create(backend)));
    }

    public record Data(@JsonProperty("active_backend") String active) {
        @JsonCreator
        public static Data create(@JsonProperty("active_backend") String activeBackend) {
            return new Data(activeBackend);
        }

        public Optional<String> activeBackend() {
            return Optional.ofNullable(active);
        }
    }
}
