// Stand-in for the host server's index templates: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

/** Supplies the index template of one template type. */
public interface IndexTemplateProvider<T> {
    /** The template for an index set of the type on the given search server version. */
    default T create(org.graylog2.storage.SearchVersion searchVersion, IndexTemplateConfig indexSetConfig) throws IgnoreIndexTemplate {
        throw new IgnoreIndexTemplate(true, "No template for index set <" + indexSetConfig.indexPrefix() + ">",
                indexSetConfig.indexPrefix(), indexSetConfig.indexTemplateName(), indexSetConfig.indexTemplateType().orElse(null));
    }
}
