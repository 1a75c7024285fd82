// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.List;

/** An event processor config whose search carries search filters. */
public interface SearchFilterableConfig {
    List<UsedSearchFilter> filters();
}
