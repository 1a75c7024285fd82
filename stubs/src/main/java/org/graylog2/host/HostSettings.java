// Stand-in for the settings of the host server that loads the plug-ins: that server is not part of this project.
package org.graylog2.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The host's settings, read from a Java properties file: the path given as first program argument,
 * else host.conf in the working directory if present. Every key is also handed to the plug-ins.
 */
public final class HostSettings {
    public static final String DEFAULT_FILE = "host.conf";

    private final Map<String, String> values;

    private HostSettings(Map<String, String> values) {
        this.values = new TreeMap<>(values);
        if (get("root_password", "").isBlank()) {
            throw new IllegalArgumentException("The setting root_password is missing: the host has no default password. "
                    + "Set root_password in the settings file (e.g. stubs/host.conf) and pass its path as first argument.");
        }
    }

    public static HostSettings of(Map<String, String> values) {
        return new HostSettings(values);
    }

    public static HostSettings load(String[] args) throws IOException {
        final Path file = args.length > 0 ? Path.of(args[0]) : Path.of(DEFAULT_FILE);
        final Properties properties = new Properties();
        if (args.length > 0 || Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        final Map<String, String> values = new TreeMap<>();
        properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key).trim()));
        return new HostSettings(values);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public Map<String, String> asMap() {
        return values;
    }

    public String httpBindAddress() {
        return get("http_bind_address", "127.0.0.1");
    }

    public int httpPort() {
        return Integer.parseInt(get("http_port", "9000"));
    }

    public String rootUsername() {
        return get("root_username", "admin");
    }

    public String rootPassword() {
        return get("root_password");
    }

    /** Empty: an in-process MongoDB server is started. */
    public String mongodbUri() {
        return get("mongodb_uri", "");
    }

    public Path dataDir() {
        return Path.of(get("data_dir", "data"));
    }

    public Path binDir() {
        return Path.of(get("bin_dir", "bin"));
    }

    public Path nodeIdFile() {
        return values.containsKey("node_id_file") ? Path.of(get("node_id_file")) : dataDir().resolve("node-id");
    }

    public boolean isCloud() {
        return Boolean.parseBoolean(get("is_cloud", "false"));
    }
}
