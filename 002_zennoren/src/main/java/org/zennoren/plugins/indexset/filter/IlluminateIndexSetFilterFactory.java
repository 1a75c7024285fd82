/*
 * Supplies a predicate that rejects index sets whose template type is exactly illuminate_content,
 * and accepts those with any other template type or none.
 */
package org.zennoren.plugins.indexset.filter;

import java.util.function.Predicate;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

public class IlluminateIndexSetFilterFactory implements OpenIndexSetFilterFactory {
    @Override
    public Predicate<IndexSetConfig> create() {
        return indexSetConfig -> !indexSetConfig.indexTemplateType().map("illuminate_content"::equals).orElse(false);
    }
}
