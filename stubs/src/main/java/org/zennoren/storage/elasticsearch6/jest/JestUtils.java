// Stand-in for the host server's Elasticsearch 6 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch6.jest;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;

import java.io.IOException;
import java.util.function.Supplier;

import org.graylog2.indexer.ElasticsearchException;

/** Runs a Jest request; a failed call or an unsuccessful result becomes an ElasticsearchException with the caller's message. */
public class JestUtils {
    public static <T extends JestResult> T execute(JestClient client, Action<T> request, Supplier<String> errorMessage) {
        final T result;
        try {
            result = client.execute(request);
        } catch (IOException | RuntimeException e) {
            throw new ElasticsearchException(errorMessage.get() + " " + e.getMessage(), e);
        }
        if (!result.isSucceeded()) {
            throw new ElasticsearchException(errorMessage.get() + " " + result.getErrorMessage());
        }
        return result;
    }
}
