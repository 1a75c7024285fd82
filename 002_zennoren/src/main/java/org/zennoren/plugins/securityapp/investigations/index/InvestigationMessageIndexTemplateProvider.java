/*
 * Supplies the investigation message index template by giving the basic provider an
 * InvestigationMessageIndexMappingOS2 instance. The template's type name is exposed as a public
 * constant.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import org.graylog2.indexer.template.BasicIndexTemplateProvider;

public class InvestigationMessageIndexTemplateProvider extends BasicIndexTemplateProvider<InvestigationMessageIndexMapping> {
    public static final String INVESTIGATION_MESSAGE_TEMPLATE_TYPE = "investigation_messages";

    @Override
    protected InvestigationMessageIndexMapping createTemplateInstance() {
        return new InvestigationMessageIndexMappingOS2();
    }
}
