package org.zennoren.plugins.enterprise;

import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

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
    private static String authorization;

    @BeforeAll
    static void start() throws Exception {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/host.conf"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        final Map<String, String> values = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name).trim()));
        values.put("http_port", "0");
        values.put("data_dir", dataDir.toString());
        final HostSettings settings = HostSettings.of(values);
        final List<Module> modules = HostInjector.loadPluginModules(settings);
        host = new HostInjector(settings, modules);
        host.start();
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (settings.rootUsername() + ":" + settings.rootPassword()).getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        if (host != null) {
            host.close();
        }
    }

    @Test
    void everyPlugInIsLoaded() {
        final Set<org.graylog2.plugin.PluginMetaData> plugins = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<org.graylog2.plugin.PluginMetaData>>() {}));
        assertThat(plugins).extracting(org.graylog2.plugin.PluginMetaData::getUniqueId).contains(new EnterpriseMetaData().getUniqueId());
        assertThat(resources()).hasSizeGreaterThan(100);
    }

    @Test
    void everyRegisteredResourceAnswers() throws Exception {
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        final Map<String, String> notAnswering = new TreeMap<>();
        final Map<String, Long> roots = resources().stream().collect(Collectors.groupingBy(r -> pathOf(r.getAnnotation(Path.class)), Collectors.counting()));
        for (Class<?> resource : resources()) {
            // a root path that several resources claim is served under plugins/<plug-in package>/ for each
            final String root = pathOf(resource.getAnnotation(Path.class));
            final String base = roots.get(root) > 1
                    ? "plugins/" + String.join(".", List.of(resource.getPackageName().split("\\.")).subList(0, 4)) + "/" + root : root;
            final String answer = firstAnswer(client, resource, base);
            if (answer != null) {
                notAnswering.put(resource.getName(), answer);
            }
        }
        assertThat(notAnswering).isEmpty();
    }

    private static List<Class<?>> resources() {
        final List<Class<?>> resources = new ArrayList<>();
        for (String name : List.of(PluginModule.REST_RESOURCES, PluginModule.SYSTEM_REST_RESOURCES)) {
            resources.addAll(host.getInjector().getInstance(Key.get(new TypeLiteral<Set<Class<?>>>() {}, Names.named(name))));
        }
        return resources;
    }

    /** Calls the resource's endpoints until one answers; null when one did, else what the last one gave. */
    private static String firstAnswer(HttpClient client, Class<?> resource, String base) throws Exception {
        String last = "no endpoint";
        for (Method method : endpoints(resource)) {
            final String verb = method.isAnnotationPresent(GET.class) ? "GET" : method.isAnnotationPresent(DELETE.class) ? "DELETE"
                    : method.isAnnotationPresent(PUT.class) ? "PUT" : "POST";
            final String path = (base + "/" + pathOf(method.getAnnotation(Path.class))).replaceAll("/+", "/").replaceAll("^/|/$", "");
            final HttpRequest.BodyPublisher body = verb.equals("GET") || verb.equals("DELETE")
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString("{}");
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri()).resolve(new URI(null, null, path, null).getRawPath()))
                    .header("Authorization", authorization).header("Content-Type", "application/json").header("X-Requested-By", "test")
                    .method(verb, body).build(), HttpResponse.BodyHandlers.ofString());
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
        endpoints.sort(java.util.Comparator.comparing((Method m) -> !m.isAnnotationPresent(GET.class))
                .thenComparing(m -> pathOf(m.getAnnotation(Path.class)).contains("{"))
                .thenComparing(Method::getName));
        return endpoints;
    }

    /** The path of a @Path with each template parameter given the value "test". */
    private static String pathOf(Path path) {
        return path == null ? "" : path.value().replaceAll("\\{[^}]*}", "test").replaceAll("^/+|/+$", "");
    }
}
