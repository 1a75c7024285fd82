/*
 * Attaches a fixed API token to each gRPC call. Every time the credentials are applied, a new
 * metadata set holding the token under the "api-token" ASCII header is passed to the applier.
 */
package org.zennoren.forwarder.grpc;

import io.grpc.CallCredentials;
import io.grpc.Metadata;

import java.util.concurrent.Executor;

public class ForwarderCallCredentials extends CallCredentials {

    public static final Metadata.Key<String> KEY = Metadata.Key.of("api-token", Metadata.ASCII_STRING_MARSHALLER);
    private final String token;

    public ForwarderCallCredentials(String token) {
        this.token = token;
    }

    @Override
    public void applyRequestMetadata(RequestInfo requestInfo, Executor appExecutor, MetadataApplier applier) {
        final Metadata headers = new Metadata();
        headers.put(KEY, token);
        applier.apply(headers);
    }

    @Override
    public void thisUsesUnstableApi() {

    }
}
