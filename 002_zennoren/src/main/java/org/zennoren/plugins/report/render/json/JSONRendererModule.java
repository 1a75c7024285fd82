/*
 * Registers JSONRenderer as the renderer for the JSON report format.
 */
package org.zennoren.plugins.report.render.json;

import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class JSONRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        addFormatRenderer(ReportFormat.JSON, JSONRenderer.class);
    }
}
