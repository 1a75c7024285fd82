/*
 * Registers this plugin's index-set extensions with Guice: a template requirement, two filter
 * factories for open index set listings, and a config transformer. Set bindings add to whatever
 * other modules contribute to the same set. The optional binding's setBinding takes precedence
 * over any default that another module declares with setDefault.
 */
package org.zennoren.plugins.indexset;

import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import org.zennoren.plugins.indexset.filter.IlluminateIndexSetFilterFactory;
import org.zennoren.plugins.indexset.filter.InvestigationsIndexSetFilterFactory;
import org.zennoren.plugins.indexset.template.EnterpriseLicenseRequirement;
import org.zennoren.plugins.indexset.transformer.EnterpriseIndexSetConfigTransformer;
import org.graylog2.indexer.indexset.restrictions.IndexSetConfigTransformer;
import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

public class EnterpriseIndexSetModule extends PluginModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), IndexSetTemplateRequirement.class).addBinding().to(EnterpriseLicenseRequirement.class);
        // Calling newSetBinder again for the same type contributes to the one shared set, so both
        // filter factories end up in it.
        Multibinder.newSetBinder(binder(), OpenIndexSetFilterFactory.class).addBinding().to(IlluminateIndexSetFilterFactory.class);
        Multibinder.newSetBinder(binder(), OpenIndexSetFilterFactory.class).addBinding().to(InvestigationsIndexSetFilterFactory.class);
        OptionalBinder<IndexSetConfigTransformer> openIndexSetTemplateTransformer = OptionalBinder.newOptionalBinder(binder(), IndexSetConfigTransformer.class);
        openIndexSetTemplateTransformer.setBinding().to(EnterpriseIndexSetConfigTransformer.class);
    }
}
