package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.moandjiezana.toml.TomlWriter;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Writes processing content to a TOML file of the development config directory, in the form that
 * BundleProcessingContentReader reads back.
 */
public class BundleProcessingContentWriter {
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final ObjectMapper objectMapper;

    @Inject
    public BundleProcessingContentWriter(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Replaces the file at the path with the content.
     */
    public void writeBundleToDisk(final BundleProcessingContent content, final Path path) throws IOException {
        final Map<String, Object> map = objectMapper.convertValue(content, MAP_TYPE);
        new TomlWriter().write(map, path.toFile());
    }
}
