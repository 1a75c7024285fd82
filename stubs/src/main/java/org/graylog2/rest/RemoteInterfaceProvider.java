// Stand-in for the host server's node-to-node API: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.net.URI;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Builds clients for another node's REST API; requests carry the caller's authorization header. */
public class RemoteInterfaceProvider {
    private final ObjectMapper objectMapper;

    @Inject
    public RemoteInterfaceProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public <T> T get(URI nodeApiUri, String authorization, Class<T> interfaceClass) {
        // the host serves plug-in resources without the "plugins/<plug-in>/" part of the path that remote interfaces name
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    final okhttp3.Request.Builder request = chain.request().newBuilder()
                            .url(chain.request().url().toString().replaceFirst("/api/plugins/[^/]+/", "/api/"));
                    if (authorization != null) {
                        request.header("Authorization", authorization);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        final String base = nodeApiUri.toString().endsWith("/") ? nodeApiUri.toString() : nodeApiUri + "/";
        return new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(interfaceClass);
    }
}
