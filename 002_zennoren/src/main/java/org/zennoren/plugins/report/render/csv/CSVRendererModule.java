/*
 * Registers CSVRenderer as the renderer for the CSV report format.
 */
package org.zennoren.plugins.report.render.csv;

import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class CSVRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        addFormatRenderer(ReportFormat.CSV, CSVRenderer.class);
    }
}
