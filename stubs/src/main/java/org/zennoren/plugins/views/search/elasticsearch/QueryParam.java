// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.elasticsearch;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A parameter ($name$) used in a query string. */
public record QueryParam(@JsonProperty("name") String name) {
}
