/*
 * Registers XMLRenderer as the renderer for the XML report format through ReportFormatModule.
 */
package org.zennoren.plugins.report.render.xml;

import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class XMLRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        addFormatRenderer(ReportFormat.XML, XMLRenderer.class);
    }
}
