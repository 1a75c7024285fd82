// Stand-in for the host server's index template config: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.template;

import java.util.Optional;

/** The parts of an index set's config that its index template is made from. */
public interface IndexTemplateConfig {
    String indexPrefix();

    String indexWildcard();

    String indexTemplateName();

    Optional<String> indexTemplateType();
}
