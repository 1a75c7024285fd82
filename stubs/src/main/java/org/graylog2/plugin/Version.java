// Stand-in for the host server's version type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class Version implements Comparable<Version> {
    /** The host's own version; the stand-in host reports this one. */
    public static final Version CURRENT_CLASSPATH = from(7, 0, 0);

    private final com.github.zafarkhaja.semver.Version version;

    public Version(com.github.zafarkhaja.semver.Version version) {
        this.version = Objects.requireNonNull(version);
    }

    public static Version from(int major, int minor, int patch) {
        return new Version(com.github.zafarkhaja.semver.Version.of(major, minor, patch));
    }

    public static Version from(int major, int minor, int patch, String preRelease) {
        return new Version(com.github.zafarkhaja.semver.Version.of(major, minor, patch, preRelease));
    }

    /** Reads the version from a properties file on the class path of the given class, or gives the default. */
    public static Version fromPluginProperties(Class<?> pluginClass, String path, String propertyName, Version defaultVersion) {
        try (InputStream in = pluginClass.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return defaultVersion;
            }
            final Properties properties = new Properties();
            properties.load(in);
            final String value = properties.getProperty(propertyName);
            return value == null ? defaultVersion : new Version(com.github.zafarkhaja.semver.Version.parse(value));
        } catch (IOException | RuntimeException e) {
            return defaultVersion;
        }
    }

    public com.github.zafarkhaja.semver.Version getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        return version.compareTo(other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version other && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
