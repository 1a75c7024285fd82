/*
 * Registers the enterprise message export support with the views module. Three chunk writers, for
 * GELF, JSON and plain text, are bound as additional Jersey components. Four export formats are
 * added, and each of them refuses an export unless the enterprise license is valid. getConfigBeans
 * contributes one new ExportConfiguration as this module's configuration bean.
 */
package org.zennoren.plugins.enterprise;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.enterprise.search.export.ExportConfiguration;
import org.zennoren.plugins.enterprise.search.export.SimpleMessageChunkJsonWriter;
import org.zennoren.plugins.enterprise.search.export.SimpleMessageChunkPlainTextWriter;
import org.zennoren.plugins.enterprise.search.export.SimpleMessageGelfWriter;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.export.SimpleMessageChunkWriter;
import org.graylog2.plugin.PluginConfigBean;

public class EnterpriseExportModule extends ViewsModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new ExportConfiguration());
    }

    @Override
    protected void configure() {
        registerSimpleMessageChunkWriter(SimpleMessageGelfWriter.class);
        registerSimpleMessageChunkWriter(SimpleMessageChunkJsonWriter.class);
        registerSimpleMessageChunkWriter(SimpleMessageChunkPlainTextWriter.class);

        addExportFormat(NDGelfExportFormat.class);
        addExportFormat(JsonExportFormat.class);
        addExportFormat(NDJsonExportFormat.class);
        addExportFormat(PlainTextExportFormat.class);
    }

    private void registerSimpleMessageChunkWriter(Class<? extends SimpleMessageChunkWriter> chunkWriter) {
        // The writer class itself is bound as the instance, so the Jersey binder receives a Class
        // object to register rather than a constructed writer.
        jerseyAdditionalComponentsBinder().addBinding().toInstance(chunkWriter);
    }
}
