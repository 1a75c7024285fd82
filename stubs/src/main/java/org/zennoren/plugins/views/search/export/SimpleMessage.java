// Stand-in for the host server's views and search export: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.export;

import java.util.LinkedHashMap;

/** One exported message: the index it came from and its fields. */
public record SimpleMessage(String index, LinkedHashMap<String, Object> fields) {
}
