// Stand-in for the host server's index templates: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

/** Supplies the index template of one template type. */
public interface IndexTemplateProvider<T> {
}
