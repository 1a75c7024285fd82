// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.search;

import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Searches messages for event processors. With no search server configured, a search fails and a later run may retry it. */
public class MoreSearch {
    private static final String LUCENE_SPECIAL = "\\+-!():^[]\"{}~*?|&/ ";

    public void scrollQuery(String queryString, Set<String> streams, List<UsedSearchFilter> filters,
                            Set<String> forbiddenSourceStreams, TimeRange timeRange, int batchSize,
                            ScrollCallback resultCallback) throws EventProcessorException {
        throw new EventProcessorException("No search server configured: query <" + queryString + "> was not run.", false, null);
    }

    /** The same search without search filters. */
    public void scrollQuery(String queryString, Set<String> streams, Set<String> forbiddenSourceStreams, TimeRange timeRange,
                            int batchSize, ScrollCallback resultCallback) throws EventProcessorException {
        scrollQuery(queryString, streams, List.of(), forbiddenSourceStreams, timeRange, batchSize, resultCallback);
    }

    /** The value with the characters that mean something in a Lucene query escaped by a backslash. */
    public static String luceneEscape(String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (LUCENE_SPECIAL.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Gets each batch of messages; setting continueScrolling to false stops the scroll. */
    @FunctionalInterface
    public interface ScrollCallback {
        void call(List<ResultMessage> messages, AtomicBoolean continueScrolling) throws EventProcessorException;
    }
}
