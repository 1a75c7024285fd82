// Stand-in for the host server's index template refusal: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

/** Thrown by a template provider that has no template for an index set; the host then leaves the set's template alone. */
public class IgnoreIndexTemplate extends Exception {
    private final boolean failOnMissingTemplate;
    private final String indexPrefix;
    private final String indexTemplateName;
    private final String indexTemplateType;

    public IgnoreIndexTemplate(boolean failOnMissingTemplate, String message, String indexPrefix, String indexTemplateName,
                               String indexTemplateType) {
        super(message);
        this.failOnMissingTemplate = failOnMissingTemplate;
        this.indexPrefix = indexPrefix;
        this.indexTemplateName = indexTemplateName;
        this.indexTemplateType = indexTemplateType;
    }

    public boolean isFailOnMissingTemplate() {
        return failOnMissingTemplate;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }

    public String getIndexTemplateName() {
        return indexTemplateName;
    }

    public String getIndexTemplateType() {
        return indexTemplateType;
    }
}
