/*
 * Checks every call before it reaches the services: it reads the token from the header,
 * authenticates it together with the caller's host, and checks the resulting subject's permission.
 * Any failed step closes the call with a status and returns a listener that ignores all further
 * events, so the request never reaches the handler.
 */
package org.zennoren.plugins.forwarder.grpc.auth;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import jakarta.inject.Inject;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.forwarder.grpc.ForwarderCallCredentials;
import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;

/**
 * Lets a forwarder call only with a valid API token in the header its call credentials set, and only if
 * the token's user holds the permission to act as a forwarder.
 */
public class AuthorizationServerInterceptor implements ServerInterceptor {
    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationServerInterceptor.class);

    private final ShiroAuthenticator shiroAuthenticator;

    @Inject
    public AuthorizationServerInterceptor(ShiroAuthenticator shiroAuthenticator) {
        this.shiroAuthenticator = shiroAuthenticator;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        final String token = headers.get(ForwarderCallCredentials.KEY);
        // A missing or whitespace-only token is refused without calling the authenticator.
        if (token == null || token.isBlank()) {
            return refuse(call, Status.UNAUTHENTICATED.withDescription("Missing API token."));
        }
        final Subject subject;
        try {
            subject = shiroAuthenticator.authenticate(remoteHost(call), token);
        } catch (AuthenticationException e) {
            LOG.debug("Forwarder authentication failed: {}", e.getMessage());
            return refuse(call, Status.UNAUTHENTICATED.withDescription("Invalid API token."));
        }
        // The token was valid here, so a missing permission ends the call as PERMISSION_DENIED
        // rather than UNAUTHENTICATED.
        if (!subject.isPermitted(ForwarderPermissions.FORWARDERS_CREATE)) {
            return refuse(call, Status.PERMISSION_DENIED.withDescription("The token's user may not act as a forwarder."));
        }
        return next.startCall(call, headers);
    }

    /**
     * Closing with empty trailers ends the call; the returned listener overrides nothing, so any
     * messages the client still sends are dropped.
     */
    private static <ReqT, RespT> ServerCall.Listener<ReqT> refuse(ServerCall<ReqT, RespT> call, Status status) {
        call.close(status, new Metadata());
        return new ServerCall.Listener<>() {
        };
    }

    private static String remoteHost(ServerCall<?, ?> call) {
        final SocketAddress address = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
        // A missing remote address, or one that is not an IP socket address such as an in-process
        // transport's, gives null as the host.
        return address instanceof InetSocketAddress inet ? inet.getHostString() : null;
    }
}
