/*
 * The CSV flavour of the zip-based renderer. Each tabular widget result is written through
 * CSVWriter into a .csv temp file with media type text/csv, and reports with several results
 * become a zip of such files.
 */
package org.zennoren.plugins.report.render.csv;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.ReportSessionCreator;
import org.zennoren.plugins.report.render.ZipContainerRenderer;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.searchtypes.export.CSVWriter;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.shared.users.UserService;

class CSVRenderer extends ZipContainerRenderer {
    /**
     * Injected; every dependency is handed unchanged to the parent, which does all the searching
     * and file handling.
     */
    @Inject
    public CSVRenderer(WidgetExecutor widgetExecutor, ReportPluginConfiguration reportingConfiguration, UserService userService, ReportSearchUser.Factory searchUserFactory, FormatRendererHelper formatRendererHelper, ReportSessionCreator reportSessionCreator) {
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, reportSessionCreator);
    }

    @Override
    protected String getMediaType() {
        // Applies to single-file output; when several results are zipped, the asset uses
        // application/zip instead.
        return "text/csv";
    }

    @Override
    protected String getFileSuffix() {
        // Appended to each entry name inside the zip.
        return ".csv";
    }

    @Override
    protected void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException {
        // Writes into the temp-file stream that createAssetFor opened and closes afterwards.
        CSVWriter.writeCsv(widgetExportResponse, outputStream);
    }
}
