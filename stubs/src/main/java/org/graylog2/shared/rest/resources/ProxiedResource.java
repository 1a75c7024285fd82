// Stand-in for the host server's cluster REST proxy: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.core.HttpHeaders;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.graylog2.cluster.NodeService;
import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.rest.RemoteInterfaceProvider;

import retrofit2.Call;

/**
 * A resource that passes a request on to the cluster's leader. The host runs as a single node that
 * leads, so the request goes to this node's own API at its publish address.
 */
public abstract class ProxiedResource extends RestResource {
    private final HttpHeaders httpHeaders;
    private final NodeService nodeService;
    private final RemoteInterfaceProvider remoteInterfaceProvider;
    private final ExecutorService executorService;

    protected ProxiedResource(HttpHeaders httpHeaders, NodeService nodeService, RemoteInterfaceProvider remoteInterfaceProvider,
                              ExecutorService executorService) {
        this.httpHeaders = httpHeaders;
        this.nodeService = nodeService;
        this.remoteInterfaceProvider = remoteInterfaceProvider;
        this.executorService = executorService;
    }

    /** The Authorization header of the request, to pass on to other nodes; null when none was sent. */
    public static String authenticationToken(HttpHeaders httpHeaders) {
        return httpHeaders == null ? null : httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
    }

    /** Gives the client of a node's API by node id; the id is ignored, as this node leads. */
    protected <T> Function<String, Optional<T>> createRemoteInterfaceProvider(Class<T> interfaceClass) {
        final String authorization = httpHeaders == null ? null : httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
        // this node's own API: where the request came in, else the configured publish address
        final String host = httpHeaders == null ? null : httpHeaders.getHeaderString(HttpHeaders.HOST);
        final URI api = host != null ? URI.create("http://" + host + "/api/") : new HttpConfiguration().getHttpPublishUri().resolve("api/");
        return nodeId -> Optional.of(remoteInterfaceProvider.get(api, authorization, interfaceClass));
    }

    protected <RemoteInterfaceType, RemoteCallResponseType> MasterResponse<RemoteCallResponseType> requestOnMaster(
            Function<RemoteInterfaceType, Call<RemoteCallResponseType>> remoteMethod,
            Function<String, Optional<RemoteInterfaceType>> remoteInterfaceProvider) throws IOException {
        final RemoteInterfaceType remote = remoteInterfaceProvider.apply(nodeService.allActive().keySet().stream().findFirst().orElse(""))
                .orElseThrow(() -> new IOException("No leader node to send the request to"));
        final retrofit2.Response<RemoteCallResponseType> response = remoteMethod.apply(remote).execute();
        return new MasterResponse<>(response.code(), response.isSuccessful() ? response.body() : null);
    }

    public record MasterResponse<T>(int code, T body) {
    }
}
