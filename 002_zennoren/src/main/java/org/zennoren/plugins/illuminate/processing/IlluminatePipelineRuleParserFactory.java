package org.zennoren.plugins.illuminate.processing;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

/**
 * Makes Illuminate rule parsers. A parser made with initLookupTableService false only checks
 * sources (its lookup functions have no lookup table service); one made with true can also run them.
 */
@Singleton
public class IlluminatePipelineRuleParserFactory {

    private final IlluminateFunctionRegistryFactory functionRegistryFactory;

    @Inject
    public IlluminatePipelineRuleParserFactory(IlluminateFunctionRegistryFactory functionRegistryFactory) {
        this.functionRegistryFactory = functionRegistryFactory;
    }

    public IlluminatePipelineRuleParser create(boolean initLookupTableService) {
        return new IlluminatePipelineRuleParser(functionRegistryFactory.create(initLookupTableService));
    }
}
