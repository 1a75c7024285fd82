package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads a JSON search server file of a bundle (an index template or an index update) into a map.
 */
public class BundleElasticsearchFileContentReader {
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final ObjectMapper objectMapper;

    @Inject
    public BundleElasticsearchFileContentReader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Map<String, Object> read(byte[] fileContent) {
        try {
            return objectMapper.readValue(fileContent, MAP_TYPE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the search server file of the bundle", e);
        }
    }
}
