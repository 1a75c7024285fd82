// Stand-in for the host server's views plug-in API: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views;

import com.google.inject.multibindings.Multibinder;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.views.search.export.ExportFormat;

/** A plug-in module that adds to the host's views and search: export formats and the like. */
public abstract class ViewsModule extends PluginModule {
    protected void addExportFormat(Class<? extends ExportFormat> exportFormatClass) {
        Multibinder.newSetBinder(binder(), ExportFormat.class).addBinding().to(exportFormatClass);
    }

    /** The search backends by the type name of the backend query they run. */
    protected com.google.inject.multibindings.MapBinder<String, org.zennoren.plugins.views.search.engine.QueryBackend> queryBackendBinder() {
        return com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.zennoren.plugins.views.search.engine.QueryBackend.class);
    }

    /** Views whose id starts with name + ":" are resolved by this resolver instead of the views collection. */
    protected void installViewResolver(String name, Class<? extends org.zennoren.plugins.views.search.views.ViewResolver> resolverClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.zennoren.plugins.views.search.views.ViewResolver.class)
                .addBinding(name).to(resolverClass);
    }

    /** The host keeps these searches when it cleans up searches that no view refers to. */
    protected void addStaticReferencedSearch(org.zennoren.plugins.views.search.db.StaticReferencedSearch staticReferencedSearch) {
        Multibinder.newSetBinder(binder(), org.zennoren.plugins.views.search.db.StaticReferencedSearch.class).addBinding().toInstance(staticReferencedSearch);
    }

    /** The host runs every registered validator on a search before it runs the search. */
    protected void registerSearchValidator(Class<? extends org.zennoren.plugins.views.search.engine.validation.SearchValidator> validatorClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.plugins.views.search.engine.validation.SearchValidator.class).addBinding().to(validatorClass);
    }

    /** The host applies every registered decorator to a query string before it runs the query. */
    protected void registerQueryStringDecorator(Class<? extends org.zennoren.plugins.views.search.engine.QueryStringDecorator> decoratorClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.plugins.views.search.engine.QueryStringDecorator.class).addBinding().to(decoratorClass);
    }
}
