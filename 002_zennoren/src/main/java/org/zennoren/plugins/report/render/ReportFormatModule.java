/*
 * Base Guice module that lets subclasses register one `FormatRenderer` class per `ReportFormat`
 * into a shared map binding, which `ReportRenderer` receives as its map.
 */
package org.zennoren.plugins.report.render;

import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;

public abstract class ReportFormatModule extends PluginModule {

    /**
     * Binding the same format twice makes injector creation fail, because this map binder does not
     * permit duplicate keys.
     */
    protected void addFormatRenderer(final ReportFormat format, final Class<? extends FormatRenderer> rendererClass) {
        final MapBinder<ReportFormat, FormatRenderer> binder = MapBinder.newMapBinder(binder(),
                ReportFormat.class,
                FormatRenderer.class);
        binder.addBinding(format).to(rendererClass);
    }
}
