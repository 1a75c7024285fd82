/*
 * Renders a report as one Excel workbook with a sheet for each widget result. fetch opens a web
 * session for the requesting user and builds an execution state from the trigger time, the
 * optional time range and the report's parameter values. It runs the report's widgets in chunks,
 * pairs each result with its widget and title, and hands that list to renderResults. renderResults
 * fills an in-memory Apache POI workbook through renderResult, writes it to a temporary file and
 * returns that file as a report asset.
 */
package org.zennoren.plugins.report.render.xslx;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportSessionCreator;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.plugins.report.render.WidgetAndResult;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.ExecutionStateGlobalOverride;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.plugins.views.search.searchtypes.export.XLSXWriter;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.graylog2.shared.users.UserService;

class XLSXRenderer extends FormatRenderer {

    private final WidgetExecutor widgetExecutor;
    /**
     * Number of widgets passed to each executeChunked call. It is read once from the plugin
     * configuration at construction.
     */
    private final int reportWidgetChunkSize;
    private final ReportSearchUser.Factory searchUserFactory;
    private final UserService userService;
    /**
     * Kept here as well as passed to the superclass, because renderResult needs it to cut message
     * results down to the widget's selected fields.
     */
    private final FormatRendererHelper formatRendererHelper;

    @Inject
    public XLSXRenderer(WidgetExecutor widgetExecutor,
                        ReportPluginConfiguration reportingConfiguration,
                        UserService userService,
                        ReportSearchUser.Factory searchUserFactory,
                        FormatRendererHelper formatRendererHelper,
                        ReportSessionCreator reportSessionCreator) {
        super(formatRendererHelper, reportSessionCreator);

        this.reportWidgetChunkSize = reportingConfiguration.getWidgetChunkSize();
        this.widgetExecutor = widgetExecutor;
        this.searchUserFactory = searchUserFactory;
        this.userService = userService;
        this.formatRendererHelper = formatRendererHelper;
    }

    @Override
    protected String getMediaType() {
        return "application/vnd.ms-excel";
    }

    @Override
    protected String getFileSuffix() {
        return ".xlsx";
    }

    private void renderResult(XSSFWorkbook wb, ResultAndTitle resultAndTitle) {
        final var sheetName = createUniqueName(resultAndTitle.title());
        final var widgetAndResult = resultAndTitle.result();

        // Dispatches on the result's type string, and the casts below rely on that string matching
        // the concrete result class. A result of any other type matches no case and adds no sheet.
        switch (widgetAndResult.result().type()) {
            case "pivot": {
                // Pivot results are converted as they stand, without the field selection that
                // message lists get.
                XLSXWriter.createWorksheetFor(wb, sheetName, ExportTabularResultResponse.fromPivotResult((PivotResult) widgetAndResult.result()));
                break;
            }
            case "messages": {
                // Message results are first narrowed by the helper to the widget's selected
                // fields, then turned into a worksheet.
                XLSXWriter.createWorksheetFor(wb,
                        sheetName,
                        ExportTabularResultResponse.fromMessageListResult(formatRendererHelper.reduceToSelectedFields(widgetAndResult),
                                (MessageList.Result) widgetAndResult.result()));
                break;
            }
        }

    }

    /**
     * The temp file is created first, and all sheets are built before anything is written. The
     * inner file stream closes before try-with-resources closes the workbook. This method always
     * returns a present asset, so fetch checks for an empty result list before calling it.
     */
    protected Optional<ReportAsset> renderResults(String title, List<ResultAndTitle> results) throws IOException {
        File xlsx = createTempFile(title);

        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // Sheets are added in list order, so the workbook's sheet order follows the results
            // list.
            results.forEach(r -> renderResult(wb, r));

            try (FileOutputStream stream = new FileOutputStream(xlsx);) {
                wb.write(stream);
            }

        }

        return Optional.of(new ReportAsset(getMediaType(), xlsx));
    }


    @Override
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {
        // The web session is closed when fetch returns or throws, which happens only after
        // rendering has finished.
        try (WebSession session = newWebSessionFor(request.user())) {
            // The search runs for the loaded requesting user combined with the session's subject.
            final ReportSearchUser searchUser = searchUserFactory.create(userService.load(request.user()), session.getSubject());

            // Binds the report's trigger time to the additional parameter named now.
            final ExecutionState.Builder executionStateBuilder = ExecutionState.builder()
                    .addAdditionalParameter("now", request.triggeredAt());

            // A time range on the request becomes a global override on the execution state;
            // without one the builder is used unchanged. In both cases the report's parameter
            // values are bound before build.
            final ExecutionState executionState = request.timeRange()
                    .map(timeRange -> ExecutionStateGlobalOverride
                            .builder()
                            .timerange(timeRange)
                            .build())
                    .map(executionStateBuilder::setGlobalOverride)
                    .orElse(executionStateBuilder)
                    .withParameterBindings(request.report().parameterValues())
                    .build();

            try {
                // Each widget's entry value is unwrapped with safeGet. A widget whose result
                // stream has several elements adds one WidgetAndResult per element, and one with
                // none adds nothing.
                final List<WidgetAndResult> searchResults = widgetExecutor.executeChunked(request.report().widgets(),
                                reportWidgetChunkSize,
                                executionState,
                                searchUser)
                        .entrySet()
                        .stream()
                        .flatMap(entry -> safeGet(entry.getValue()).result().stream()
                                .map(k -> new WidgetAndResult(entry.getKey(), k)))
                        .toList();

                final List<ResultAndTitle> results = addTitlesToSearchResults(request.report(),
                        searchResults);

                // When no widget produced a result, no file is created, and an empty Optional
                // tells the caller there is nothing to deliver.
                if (results.isEmpty()) {
                    return Optional.empty();
                }

                return renderResults(request.report().title(), results);
            } catch (IOException e) {
                // An IOException from creating or writing the temp file is wrapped in
                // RenderException, keeping the original as its cause.
                throw new RenderException("Could not write temporary file: " + e.getMessage(), e);
            }
        }

    }


}
