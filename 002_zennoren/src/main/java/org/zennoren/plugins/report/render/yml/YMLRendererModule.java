/*
 * Registers YMLRenderer as the renderer for the YML report format through ReportFormatModule.
 */
package org.zennoren.plugins.report.render.yml;

import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class YMLRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        addFormatRenderer(ReportFormat.YML, YMLRenderer.class);
    }
}
