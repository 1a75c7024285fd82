// Stand-in for the host server's index mappings: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

import java.util.Map;

/** The index template (settings and field mappings) of indices that match a pattern. */
public interface IndexMappingTemplate {
    Map<String, Object> toTemplate(String indexPattern);
}
