// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.restrictions;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.template.IndexSetTemplateConfig;

/** Adjusts index set settings and templates before the host stores them; a plug-in may set one. */
public interface IndexSetConfigTransformer {
    IndexSetTemplateConfig transform(IndexSetTemplateConfig indexSetTemplateConfig);

    IndexSetConfig transform(IndexSetConfig indexSetConfig);
}
