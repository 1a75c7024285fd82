// Stand-in for the host server's index templates: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

import java.util.Map;

/** The index template of message indices. */
public class MessageIndexTemplateProvider implements IndexTemplateProvider<Map<String, Object>> {
}
