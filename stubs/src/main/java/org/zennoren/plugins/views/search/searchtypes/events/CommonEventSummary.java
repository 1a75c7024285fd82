// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.events;

import com.fasterxml.jackson.annotation.JsonProperty;

/** One event of an event list's page. */
public interface CommonEventSummary {
    @JsonProperty("id")
    String id();
}
