/*
 * Turns a TOML document, from a file or a stream, into a BundleProcessingContent: toml4j parses it
 * into a nested map, and the injected Jackson ObjectMapper binds that map to the target type. Both
 * overloads rethrow IllegalStateException as IllegalArgumentException naming the source, while
 * binding errors from Jackson are already IllegalArgumentException and pass through unchanged.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.moandjiezana.toml.Toml;

import jakarta.inject.Inject;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.graylog2.shared.utilities.ExceptionUtils;

public class BundleProcessingContentReader {

    private final ObjectMapper objectMapper;

    @Inject
    public BundleProcessingContentReader(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public BundleProcessingContent parse(final File tomlFile) {
        // Only the file overload rejects null up front, with a NullPointerException.
        Preconditions.checkNotNull(tomlFile);
        try {
            final Map<String, Object> map = new Toml().read(tomlFile).toMap();
            return objectMapper.convertValue(map, BundleProcessingContent.class);
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException("Failed to parse Illuminate configuration file [" + tomlFile + "]. Error: " + ExceptionUtils.formatMessageCause(e));
        }
    }

    public BundleProcessingContent parse(final InputStream tomlInputStream) {
        try {
            final Map<String, Object> map = new Toml().read(tomlInputStream).toMap();
            return objectMapper.convertValue(map, BundleProcessingContent.class);
        } catch (IllegalStateException e) {
            // A stream carries no path, so the message cannot name a source.
            throw new IllegalArgumentException("Failed to parse Illuminate configuration from string content. Error: " + ExceptionUtils.formatMessageCause(e));
        }
    }
}
