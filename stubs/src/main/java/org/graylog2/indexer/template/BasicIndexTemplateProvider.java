// Stand-in for the host server's index templates: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

import org.graylog2.indexer.IndexMappingTemplate;

/** Supplies one mapping template, whatever the search server version. */
public abstract class BasicIndexTemplateProvider<T extends IndexMappingTemplate> implements IndexTemplateProvider<T> {
    protected abstract T createTemplateInstance();

    public T create() {
        return createTemplateInstance();
    }
}
