/*
 * Runs a report's widgets as searches for the requesting user and turns the tabular results into
 * files. fetch opens a WebSession for the user and builds an execution state from the trigger
 * time, an optional time-range override and the report's parameter values. It then executes the
 * widgets in chunks and fails if any widget reported an error. A single result becomes one file in
 * the subclass's format, while several are each rendered and packed into a zip. Subclasses supply
 * only the media type, file suffix and how to write one tabular response to a stream.
 */
package org.zennoren.plugins.report.render;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.ExecutionStateGlobalOverride;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZipContainerRenderer extends FormatRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(ZipContainerRenderer.class);
    private final WidgetExecutor widgetExecutor;
    /**
     * Read once from plugin configuration and passed to executeChunked as its chunk size on every
     * fetch.
     */
    private final int reportWidgetChunkSize;

    private final ReportSearchUser.Factory searchUserFactory;

    private final UserService userService;

    private final FormatRendererHelper formatRendererHelper;


    public ZipContainerRenderer(
            WidgetExecutor widgetExecutor,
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

    protected Optional<ReportAsset> renderResult(ResultAndTitle resultAndTitle) throws IOException {
        final WidgetAndResult widgetAndResult = resultAndTitle.result();
        final SearchType.Result result = widgetAndResult.result();
        final ExportTabularResultResponse tabularResults;
        // Only pivot and message-list results can be converted. Message results first go through
        // reduceToSelectedFields for the widget. The result is never null here, because fetch
        // throws before rendering whenever any widget returned an error.
        switch (result.type()) {
            case "pivot" -> tabularResults = ExportTabularResultResponse.fromPivotResult((PivotResult) result);
            case "messages" -> tabularResults = ExportTabularResultResponse.fromMessageListResult(
                    formatRendererHelper.reduceToSelectedFields(widgetAndResult),
                    (MessageList.Result) result
            );

            // This is not an IOException, so safeRender does not catch it; one unsupported widget
            // type aborts the whole render, zipped or not.
            default -> throw new IllegalStateException("Invalid widget specified for reporting: " + result.type());
        }

        return createAssetFor(resultAndTitle.title(), tabularResults);
    }

    protected Optional<ReportAsset> createAssetFor(String title, ExportTabularResultResponse response) throws IOException {
        // The stream is closed by the try block before the asset is built, so the returned file is
        // fully written; this method always returns a present Optional.
        final File file = createTempFile(title);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            writeResults(response, stream);
        }
        return Optional.of(new ReportAsset(getMediaType(), file));
    }

    /**
     * Implementations write one response to the given stream; the caller opens and closes the
     * stream.
     */
    protected abstract void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException;

    @Override
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {

        // The session is closed, and its subject logged out, whenever fetch leaves this block,
        // including when a RenderException is thrown.
        try (final WebSession session = this.newWebSessionFor(request.user())) {
            final ReportSearchUser searchUser = searchUserFactory.create(userService.load(request.user()), session.getSubject());
            // The trigger time is bound as the parameter "now", so searches in the report see the
            // moment it was triggered.
            final ExecutionState.Builder executionStateBuilder = ExecutionState.builder().addAdditionalParameter("now", request.triggeredAt());

            // If the request has a time range, it is set as a global override holding only that
            // range; otherwise the builder is used unchanged. In both cases the report's parameter
            // values are bound.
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
                // Each widget expands to one entry per error if it has any errors, otherwise to
                // one entry per result. A widget with errors therefore contributes no results.
                // Example: widget A with two results and widget B with one error give three
                // entries, one of them an error.
                final List<WidgetAndResult> searchResults = widgetExecutor.executeChunked(
                                request.report().widgets(),
                                this.reportWidgetChunkSize,
                                executionState,
                                searchUser
                        )
                        .entrySet()
                        .stream()
                        .flatMap(entry -> {
                            WidgetValueSummary results = safeGet(entry.getValue());
                            if (results.errors() != null && !results.errors().isEmpty()) {
                                return results.errors().stream().map(e -> new WidgetAndResult(entry.getKey(), e));
                            }
                            return results.result().stream().map(k -> new WidgetAndResult(entry.getKey(), k));
                        })
                        .toList();

                // Any error stops the render. All descriptions are joined by newlines, so errors
                // "x" and "y" give the message "Error(s): x\ny".
                final List<SearchError> errors = searchResults.stream().map(WidgetAndResult::error).filter(Objects::nonNull).toList();
                if (!errors.isEmpty()) {
                    String description = String.join("\n", errors.stream().map(SearchError::description).toList());
                    throw new RenderException("Error(s): " + description, null);
                }
                final List<ResultAndTitle> results = addTitlesToSearchResults(request.report(), searchResults);

                // Zero results give no asset. One result is written as a single file in this
                // renderer's format without a zip. More results are zipped under the report title.
                if (results.isEmpty()) {
                    return Optional.empty();
                } else if (results.size() == 1) {
                    return renderResult(results.getFirst());
                } else {
                    return renderResults(request.report().title(), results);
                }
            } catch (IOException e) {
                // Reached only by I/O failures that are not already caught and logged below, such
                // as writing a single file or creating the zip itself.
                throw new RenderException("Could not write temporary file: " + e.getMessage(), e);
            }
        }
    }
    /**
     * A zip entry name, without suffix, paired with the temp file rendered for it.
     */
    record Entry(String name, ReportAsset asset) {

    }

    protected Optional<ReportAsset> renderResults(String title, List<ResultAndTitle> resultAndTitles) throws IOException {
        // safeRender drops each result whose rendering throws an IOException, so this list can be
        // shorter than the input. If every result failed, no zip is created.
        List<Entry> assets = resultAndTitles.stream().flatMap(this::safeRender).toList();
        if (assets.isEmpty()) {
            LOG.warn("Skipping zip generation, returning empty asset. There were no files generated to include into the zip.");
            return Optional.empty();
        }

        final File zip = createTempFile(title, ".zip");
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zip))) {
            assets.forEach((entry) -> {
                try {
                    // The entry name is the name produced by createUniqueName plus the format
                    // suffix, for example ".csv". ZipOutputStream throws a ZipException for a
                    // repeated entry name, which is caught below.
                    final ZipEntry e = new ZipEntry(entry.name() + getFileSuffix());
                    zipStream.putNextEntry(e);
                    Files.copy(entry.asset().file().toPath(), zipStream);
                    zipStream.closeEntry();
                } catch (IOException i) {
                    // A failed entry is logged and left out, and the remaining entries are still
                    // written.
                    LOG.error("Skipping entry due to IOException " + i.getMessage(), i);
                }
            }
            );
        }
        // the single files are packed into the zip now and no longer needed
        assets.forEach((entry) -> entry.asset().file().delete());
        // The zip's temp file goes to the caller; its media type is fixed to application/zip
        // rather than taken from getMediaType.
        return Optional.of(new ReportAsset("application/zip", zip));
    }


    /**
     * Turns one result into zero or one zip entries for flatMap. An IOException is logged and
     * yields nothing, while other exceptions propagate.
     */
    private Stream<Entry> safeRender(ResultAndTitle resultAndTitle) {
        try {
            return renderResult(resultAndTitle).map(result -> new Entry(createUniqueName(resultAndTitle.title()), result)).stream();
        } catch (IOException i) {
            LOG.error("Skipping entry due to IOException " + i.getMessage(), i);
        }
        return Stream.empty();
    }
}
