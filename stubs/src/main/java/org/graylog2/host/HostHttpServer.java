// Stand-in for the REST server of the host server that loads the plug-ins: that server is not part of this project.
package org.graylog2.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.google.inject.Injector;
import jakarta.annotation.Priority;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.graylog2.shared.rest.exceptionmappers.JsonProcessingExceptionMapper;
import org.graylog2.shared.rest.exceptionmappers.NotFoundExceptionMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Serves REST resources, created by Guice, with Jersey on Grizzly under /api/, behind HTTP basic auth. */
final class HostHttpServer {
    /** The headers of the request the current thread serves, for resources that Guice builds with @Context HttpHeaders. */
    private static final ThreadLocal<HttpHeaders> CURRENT_HEADERS = new ThreadLocal<>();

    private final HttpServer server;
    private final Map<Class<?>, String> resourcePaths = new LinkedHashMap<>();

    static HttpHeaders currentHeaders() {
        return CURRENT_HEADERS.get();
    }

    HostHttpServer(Injector injector, String bindAddress, int port, Collection<Class<?>> resources,
                   Collection<Class<?>> components) {
        final ResourceConfig config = new ResourceConfig();
        config.property(ServerProperties.WADL_FEATURE_DISABLE, true);
        config.register(new JacksonJsonProvider(injector.getInstance(ObjectMapper.class)));
        config.register(MultiPartFeature.class);
        config.register(new AuthenticationFilter(injector.getInstance(SecurityManager.class)));
        config.register(new PermissionsFeature());
        config.register(new ApiErrorMapper());
        config.register(new JsonProcessingExceptionMapper());
        config.register(new NotFoundExceptionMapper());
        // bean validation of resource parameters (@Valid, @NotNull, ...); a violation answers 400 with the violations
        config.register(ValidationFeature.class);
        config.property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        for (Class<?> component : components) {
            config.register(injector.getInstance(component));
        }
        // a root path that several plug-in resources claim is served for each of them under plugins/<its plug-in package>/
        final Map<String, Long> roots = resources.stream().collect(Collectors.groupingBy(HostHttpServer::rootPath, Collectors.counting()));
        for (Class<?> resource : resources) {
            // Only a root path that more than one resource claims gets the plugins/<plug-in
            // package>/ prefix in this stub, so a plug-in resource with a root of its own is
            // served at /api/<root>; the Graylog server puts every plug-in resource under
            // plugins/<plug-in package>/, whether its root is shared or not.
            if (roots.get(rootPath(resource)) > 1) {
                final String pluginPackage = String.join(".", Arrays.asList(resource.getPackageName().split("\\.")).subList(0, 4));
                resourcePaths.put(resource, "plugins/" + pluginPackage + "/" + rootPath(resource));
                config.registerResources(Resource.builder(resource).path(resourcePaths.get(resource)).build());
            } else {
                resourcePaths.put(resource, rootPath(resource));
                config.registerClasses(resource);
            }
        }
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                for (Class<?> resource : resources) {
                    bindGuiceInstance(resource);
                }
                // the logged-in user of the request, for resources that take a @Context UserContext
                bindFactory(() -> new org.zennoren.security.UserContext(ThreadContext.getSubject()))
                        .to(org.zennoren.security.UserContext.class);
                // the logged-in user of the request as the user searches run for, for resources that take a @Context SearchUser
                bindFactory(() -> searchUser(injector, ThreadContext.getSubject()))
                        .to(org.zennoren.plugins.views.search.permissions.SearchUser.class);
                // the plug-ins' own types that Guice binds, for filters that a plug-in's DynamicFeature registers by class
                for (com.google.inject.Key<?> key : injector.getBindings().keySet()) {
                    if (key.getAnnotationType() == null && key.getTypeLiteral().getType() instanceof Class<?> type
                            && type.getName().startsWith("org.zennoren.") && !resources.contains(type)) {
                        bindGuiceInstance(type);
                    }
                }
            }

            private <T> void bindGuiceInstance(Class<T> type) {
                bindFactory(() -> injector.getInstance(type)).to(type);
            }
        });
        this.server = GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://" + bindAddress + ":" + port + "/api/"), config, true);
    }

    /** The subject's user (stored by id or name, or else named by the principal) with the subject's permissions. */
    private static org.zennoren.plugins.views.search.permissions.SearchUser searchUser(Injector injector, Subject subject) {
        final String principal = String.valueOf(subject.getPrincipal());
        final org.graylog2.shared.users.UserService users = injector.getInstance(org.graylog2.shared.users.UserService.class);
        org.graylog2.plugin.database.users.User user = users.loadById(principal);
        if (user == null) {
            user = users.load(principal);
        }
        if (user == null) {
            user = new org.graylog2.plugin.database.users.User() {
                @Override
                public String getId() {
                    return principal;
                }

                @Override
                public String getName() {
                    return principal;
                }
            };
        }
        return new org.zennoren.plugins.views.search.permissions.SearchUser(user,
                subject::isPermitted,
                (permission, id) -> subject.isPermitted(permission + ":" + id),
                injector.getInstance(org.zennoren.plugins.views.search.rest.PermittedStreams.class),
                injector.getInstance(com.google.inject.Key.get(new com.google.inject.TypeLiteral<java.util.Map<String, org.zennoren.plugins.views.search.views.ViewResolver>>() {})));
    }

    /** The path that each resource is served under, below /api/. */
    Map<Class<?>, String> resourcePaths() {
        return resourcePaths;
    }

    int port() {
        return server.getListeners().iterator().next().getPort();
    }

    void stop() {
        server.shutdownNow();
    }

    /** Logs the caller in from the basic auth header and binds the subject to the request's thread. */
    @PreMatching
    @Priority(Priorities.AUTHENTICATION)
    static final class AuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {
        private final SecurityManager securityManager;

        AuthenticationFilter(SecurityManager securityManager) {
            this.securityManager = securityManager;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            if (request instanceof HttpHeaders headers) {
                CURRENT_HEADERS.set(headers);
            }
            // Only a name and password that the security manager's realms accept log in here; the
            // Graylog server also takes a session id or an API token in the basic auth header
            // (with "session" or "token" as the password), which this stub checks as a plain
            // password and so answers 401.
            final String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                final String decoded;
                try {
                    decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    request.abortWith(unauthorized());
                    return;
                }
                final int colon = decoded.indexOf(':');
                if (colon > 0) {
                    final Subject subject = new Subject.Builder(securityManager).buildSubject();
                    try {
                        subject.login(new UsernamePasswordToken(decoded.substring(0, colon), decoded.substring(colon + 1)));
                        ThreadContext.bind(subject);
                        return;
                    } catch (AuthenticationException e) {
                        // falls through to 401
                    }
                }
            }
            request.abortWith(unauthorized());
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            ThreadContext.unbindSubject();
            CURRENT_HEADERS.remove();
        }

        private static Response unauthorized() {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"host\"")
                    .build();
        }
    }

    /** Checks @RequiresPermissions of a resource method or its class against the logged-in subject. */
    static final class PermissionsFeature implements DynamicFeature {
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            RequiresPermissions annotation = resourceInfo.getResourceMethod().getAnnotation(RequiresPermissions.class);
            if (annotation == null) {
                annotation = resourceInfo.getResourceClass().getAnnotation(RequiresPermissions.class);
            }
            if (annotation == null) {
                return;
            }
            final String[] permissions = annotation.value();
            final boolean all = annotation.logical() == Logical.AND;
            context.register((ContainerRequestFilter) request -> {
                final Subject subject = ThreadContext.getSubject();
                final boolean permitted = subject != null && (all
                        ? subject.isPermittedAll(permissions)
                        : Arrays.stream(permissions).anyMatch(subject::isPermitted));
                if (!permitted) {
                    throw new ForbiddenException("Not authorized");
                }
            }, Priorities.AUTHORIZATION);
        }
    }

    private static String rootPath(Class<?> resource) {
        final jakarta.ws.rs.Path path = resource.getAnnotation(jakarta.ws.rs.Path.class);
        return path == null ? "" : path.value().replaceAll("^/+|/+$", "");
    }

    /** Answers a resource's WebApplicationException with its status and its message as a JSON error. */
    static final class ApiErrorMapper implements ExceptionMapper<WebApplicationException> {
        @Override
        public Response toResponse(WebApplicationException e) {
            return Response.status(e.getResponse().getStatus())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("type", "ApiError", "message", String.valueOf(e.getMessage())))
                    .build();
        }
    }
}
