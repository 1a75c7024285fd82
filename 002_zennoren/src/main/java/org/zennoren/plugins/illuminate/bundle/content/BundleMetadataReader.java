package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.moandjiezana.toml.Toml;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.graylog2.shared.utilities.ExceptionUtils;

import static org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader.BUNDLE_TOML;

/**
 * Turns the TOML bundle metadata (bundle.toml) into BundleMetadata by reading it into a map and
 * letting Jackson bind that map to the type. In development mode the file lies in the config
 * directory.
 */
public class BundleMetadataReader {
    private final ObjectMapper objectMapper;
    private final Path configPath;

    @Inject
    public BundleMetadataReader(final ObjectMapper objectMapper, @Named("illuminate_config_directory") Path configPath) {
        this.objectMapper = objectMapper;
        this.configPath = configPath;
    }

    public BundleMetadata parse(final InputStream tomlInputStream) {
        try {
            final Map<String, Object> map = new Toml().read(tomlInputStream).toMap();
            return objectMapper.convertValue(map, BundleMetadata.class);
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException("Failed to parse Illuminate bundle metadata. Error: " + ExceptionUtils.formatMessageCause(e));
        }
    }

    /**
     * Reads bundle.toml of the development config directory.
     */
    public BundleMetadata loadDevelopmentBundle() throws FileNotFoundException {
        final Path bundleFile = configPath.resolve(BUNDLE_TOML);
        if (!Files.isRegularFile(bundleFile)) {
            throw new FileNotFoundException(bundleFile.toString());
        }
        final Map<String, Object> map = new Toml().read(bundleFile.toFile()).toMap();
        return objectMapper.convertValue(map, BundleMetadata.class);
    }
}
