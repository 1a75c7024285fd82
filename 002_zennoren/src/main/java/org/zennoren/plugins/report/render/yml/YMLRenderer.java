/*
 * Serializes each widget's tabular export as YAML with an injected Jackson YAMLMapper. It plugs
 * into ZipContainerRenderer, which runs the widgets, and supplies only the media type, the file
 * suffix and the per-result write step.
 */
package org.zennoren.plugins.report.render.yml;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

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

class YMLRenderer extends ZipContainerRenderer {

    /**
     * Injected mapper. Its configuration decides how the export response's fields are laid out in
     * YAML.
     */
    private final YAMLMapper yamlMapper;

    @Inject
    public YMLRenderer(WidgetExecutor widgetExecutor,
                       ReportPluginConfiguration reportingConfiguration,
                       UserService userService,
                       ReportSearchUser.Factory searchUserFactory,
                       YAMLMapper yamlMapper,
                       FormatRendererHelper formatRendererHelper,
                       ReportSessionCreator reportSessionCreator) {
        // Every collaborator except the mapper goes to the base class. The mapper stays here
        // because only writeResults uses it.
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, reportSessionCreator);
        this.yamlMapper = yamlMapper;
    }

    @Override
    protected String getMediaType() {
        return "application/yaml";
    }

    @Override
    protected String getFileSuffix() {
        return ".yml";
    }

    @Override
    protected void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException {
        // Writes one export response as a YAML document straight to the given stream. Any
        // IOException from the mapper propagates to the caller.
        yamlMapper.writeValue(outputStream, widgetExportResponse);
    }
}
