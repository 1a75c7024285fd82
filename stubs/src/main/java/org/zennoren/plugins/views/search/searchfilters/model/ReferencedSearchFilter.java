// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.model;

/** A search filter that refers to a stored filter by its id. */
public interface ReferencedSearchFilter extends UsedSearchFilter {
    @Override
    String id();
}
