// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions;

import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

/** A plug-in module that adds functions to the host's pipeline processor, by name. */
public abstract class ProcessorFunctionsModule extends PluginModule {
    protected void addMessageProcessorFunction(String name, Class<? extends Function<?>> functionClass) {
        processorFunctionBinder().addBinding(name).to(functionClass);
    }

    protected MapBinder<String, Function<?>> processorFunctionBinder() {
        return MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<Function<?>>() {});
    }
}
