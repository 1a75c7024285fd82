// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.explain;

import java.util.Set;

/** Tells which streams of a query have data routed elsewhere than the search server. */
public interface StreamQueryExplainer {
    Set<DataRoutedStream> explain(StreamQueryInfo streamQueryInfo);
}
