/*
 * The JSON flavour of the zip-based renderer. Each tabular widget result is serialised by the
 * injected Jackson mapper into a .json temp file with media type application/json. Reports with
 * several results become a zip of such files.
 */
package org.zennoren.plugins.report.render.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.ReportSessionCreator;
import org.zennoren.plugins.report.render.ZipContainerRenderer;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.shared.users.UserService;

class JSONRenderer extends ZipContainerRenderer {
    /**
     * Serialises the whole tabular response object, so the JSON output follows that type's Jackson
     * mapping.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public JSONRenderer(
            WidgetExecutor widgetExecutor,
            ReportPluginConfiguration reportingConfiguration,
            UserService userService,
            ReportSearchUser.Factory searchUserFactory,
            ObjectMapper objectMapper,
            FormatRendererHelper formatRendererHelper,
            ReportSessionCreator reportSessionCreator) {
        // Every other dependency goes to the parent, which runs the searches and manages the
        // files.
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, reportSessionCreator);
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getMediaType() {
        // Used for single-file output only; zipped reports are labelled application/zip by the
        // parent.
        return "application/json";
    }

    @Override
    protected String getFileSuffix() {
        // Appended to each entry name inside the zip.
        return ".json";
    }

    @Override
    protected void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException {
        // With Jackson's default settings, writeValue closes the target stream after writing. The
        // caller's try-with-resources then closes it again, which a FileOutputStream permits.
        objectMapper.writeValue(outputStream, widgetExportResponse);
    }
}
