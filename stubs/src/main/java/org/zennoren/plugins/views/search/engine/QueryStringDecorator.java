// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import org.zennoren.plugins.views.search.ParameterProvider;
import org.zennoren.plugins.views.search.Query;

/** Rewrites a query string before the host runs it; the host applies every registered decorator in turn. */
public interface QueryStringDecorator {
    String decorate(String queryString, ParameterProvider parameterProvider, Query query);
}
