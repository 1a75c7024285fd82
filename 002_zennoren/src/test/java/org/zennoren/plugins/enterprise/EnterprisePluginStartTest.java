/*
 * Starts one host for the whole class from the settings file stubs/host.conf and the plug-in
 * modules that HostInjector.loadPluginModules finds for those settings. For each REST resource
 * class the host reports, firstAnswer sends requests to its endpoints in the order endpoints
 * gives, with template parameters filled by pathOf. It stops at the first reply that is not the
 * server's own unknown-path 404. The host and the Basic authorization header are static fields
 * written once in start() and read by every test, so the tests depend on start() having run first.
 */
package org.zennoren.plugins.enterprise;

import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The host example started as the README starts it (the plug-ins of META-INF/services, the settings of stubs/host.conf
 * on a free port and a fresh data folder): every registered REST resource answers at its path. A licence
 * or permission refusal, or an error about the request, is an answer; a path that the server does not know is not.
 */
class EnterprisePluginStartTest {
    @TempDir
    static java.nio.file.Path dataDir;

    private static HostInjector host;
    /**
     * Holds the full header value "Basic " plus Base64 of user:password, built once from the same
     * settings the host was started with.
     */
    private static String authorization;

    @BeforeAll
    static void start() throws Exception {
        // The settings loaded from the file are copied into a mutable map so that the port and
        // data folder can be overridden before the host is built.
        final Map<String, String> values = new HashMap<>(HostSettings.load(new String[] {"stubs/host.conf"}).asMap());
        values.put("http_port", "0");
        values.put("data_dir", dataDir.toString());
        final HostSettings settings = HostSettings.of(values);
        // Modules are chosen from the final settings, so the overrides above are already in place
        // when plug-ins are loaded.
        final List<Module> modules = HostInjector.loadPluginModules(settings);
        host = new HostInjector(settings, modules);
        host.start();
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (settings.rootUsername() + ":" + settings.rootPassword()).getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        // The check lets stop() run even when start() failed before the host was assigned.
        if (host != null) {
            host.close();
        }
    }

    @Test
    void everyPlugInIsLoaded() {
        // Plug-in metadata is collected as an injected Set; the enterprise plug-in counts as
        // loaded when its unique id appears in that set.
        final Set<org.graylog2.plugin.PluginMetaData> plugins = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<org.graylog2.plugin.PluginMetaData>>() {}));
        assertThat(plugins).extracting(org.graylog2.plugin.PluginMetaData::getUniqueId).contains(new EnterpriseMetaData().getUniqueId());
        // The threshold of more than 100 resource paths guards against a start that registers only
        // a few resources.
        assertThat(host.getResourcePaths()).hasSizeGreaterThan(100);
    }

    @Test
    void everyRegisteredResourceAnswers() throws Exception {
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        // A TreeMap keyed by class name keeps the failure report sorted, so a failing run lists
        // resources in a stable order.
        final Map<String, String> notAnswering = new TreeMap<>();
        for (Map.Entry<Class<?>, String> served : host.getResourcePaths().entrySet()) {
            final String answer = firstAnswer(client, served.getKey(), served.getValue());
            if (answer != null) {
                notAnswering.put(served.getKey().getName(), answer);
            }
        }
        assertThat(notAnswering).isEmpty();
    }

    /** Calls the resource's endpoints until one answers; null when one did, else what the last one gave. */
    private static String firstAnswer(HttpClient client, Class<?> resource, String base) throws Exception {
        // Stays "no endpoint" only when the class has no GET, POST, PUT or DELETE method, and that
        // case is reported as not answering.
        String last = "no endpoint";
        for (Method method : endpoints(resource)) {
            // A method carrying only @POST reaches the final branch, so POST is the fallback verb.
            final String verb = method.isAnnotationPresent(GET.class) ? "GET" : method.isAnnotationPresent(DELETE.class) ? "DELETE"
                    : method.isAnnotationPresent(PUT.class) ? "PUT" : "POST";
            // Example: with base "/system/" and @Path "/{id}/x", the inner pathOf gives "test/x",
            // the outer one gives "system//test/x", and collapsing repeated slashes gives
            // "system/test/x".
            final String path = pathOf(base + "/" + pathOf(method.getAnnotation(Path.class))).replaceAll("/+", "/");
            final HttpRequest.BodyPublisher body = verb.equals("GET") || verb.equals("DELETE")
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString("{}");
            // The multi-argument URI constructor percent-encodes characters that are illegal in a
            // path. Because the path has no leading slash, resolve() keeps the base URI's own path
            // in front of it.
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri()).resolve(new URI(null, null, path, null).getRawPath()))
                    .header("Authorization", authorization).header("Content-Type", "application/json").header("X-Requested-By", "test")
                    .method(verb, body).build(), HttpResponse.BodyHandlers.ofString());
            // Only a 404 whose body holds the server's "HTTP 404 Not Found" text counts as an
            // unknown path. A 404 produced by the resource itself, and every other status, counts
            // as an answer.
            final boolean unknownPath = response.statusCode() == 404 && response.body().contains("HTTP 404 Not Found");
            if (!unknownPath) {
                return null;
            }
            last = verb + " " + path + " -> " + response.statusCode() + " " + response.body();
        }
        return last;
    }

    /** GET endpoints first, those without path parameters first. */
    private static List<Method> endpoints(Class<?> resource) {
        final List<Method> endpoints = new ArrayList<>();
        for (Method method : resource.getMethods()) {
            if (method.isAnnotationPresent(GET.class) || method.isAnnotationPresent(POST.class)
                    || method.isAnnotationPresent(PUT.class) || method.isAnnotationPresent(DELETE.class)) {
                endpoints.add(method);
            }
        }
        // Booleans sort false before true, so GET methods come first and then methods without "{"
        // in their @Path. The name sort makes the order, and so the reported last attempt,
        // repeatable.
        endpoints.sort(java.util.Comparator.comparing((Method m) -> !m.isAnnotationPresent(GET.class))
                .thenComparing(m -> m.isAnnotationPresent(Path.class) && m.getAnnotation(Path.class).value().contains("{"))
                .thenComparing(Method::getName));
        return endpoints;
    }

    /** The path of a @Path with each template parameter given the value "test". */
    private static String pathOf(Path path) {
        return path == null ? "" : pathOf(path.value());
    }

    private static String pathOf(String path) {
        // The first pattern replaces each {name} or {name: regex} template with "test", and the
        // second strips leading and trailing slashes, so "/{id}/" becomes "test".
        return path.replaceAll("\\{[^}]*}", "test").replaceAll("^/+|/+$", "");
    }
}
