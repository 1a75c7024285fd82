/*
 * Registers XLSXRenderer as the renderer for the XLSX report format through ReportFormatModule.
 */
package org.zennoren.plugins.report.render.xslx;

import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class XLSXRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        addFormatRenderer(ReportFormat.XLSX, XLSXRenderer.class);
    }
}
