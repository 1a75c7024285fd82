// Stand-in for the host server's index set mapping template: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

/** What an index template of an index set is made for: the wildcard of its indices and its template type. */
public record IndexSetMappingTemplate(String indexWildcard, String indexTemplateType) {
}
