package org.zennoren.plugins.securityapp.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.rest.SearchDTO;

/**
 * Reads the search behind the security metrics widgets, bundled beside this class. Its id is fixed,
 * so the module can name it as a search that the server's code refers to.
 */
public final class SecurityMetricsSearchInstaller {
    static final String SEARCH_FILE_NAME = "security-metrics-search.json";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private SecurityMetricsSearchInstaller() {
    }

    public static Search loadSearch() {
        try (InputStream in = SecurityMetricsSearchInstaller.class.getResourceAsStream(SEARCH_FILE_NAME)) {
            if (in == null) {
                throw new IllegalStateException("Missing bundled search " + SEARCH_FILE_NAME);
            }
            return OBJECT_MAPPER.readValue(in, SearchDTO.class).toSearch();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read bundled search " + SEARCH_FILE_NAME, e);
        }
    }
}
