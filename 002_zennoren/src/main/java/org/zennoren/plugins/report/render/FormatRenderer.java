/*
 * Base class for per-format report renderers. Subclasses supply `fetch`, the media type and the
 * file suffix, and use the protected helpers to create temp files, attach titles to widget
 * results, open per-user web sessions and wait on widget result futures. Titles come from
 * `FormatRendererHelper` and sessions from `ReportSessionCreator`, both injected once. Each
 * instance keeps the set of names `createUniqueName` has handed out, so names are unique only
 * within one renderer instance and for as long as it lives.
 */
package org.zennoren.plugins.report.render;

import jakarta.ws.rs.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class FormatRenderer {

    private final FormatRendererHelper formatRendererHelper;
    private final ReportSessionCreator reportSessionCreator;

    // names already handed out by createUniqueName (so we can avoid name clashes)
    private final Set<String> names = new HashSet<>();

    public FormatRenderer(final FormatRendererHelper formatRendererHelper,
                          final ReportSessionCreator reportSessionCreator) {
        this.formatRendererHelper = formatRendererHelper;
        this.reportSessionCreator = reportSessionCreator;
    }

    public abstract Optional<ReportAsset> fetch(RenderReportRequest reportRequest) throws RenderException;

    protected abstract String getMediaType();

    protected abstract String getFileSuffix();

    /**
     * Pairs one widget result with the title chosen for it, so renderers can lay out results
     * without recomputing titles.
     */
    public record ResultAndTitle(WidgetAndResult result, String title) {
    }

    /**
     * Every "/" becomes "-", so a title holding slashes stays a single file-name prefix; for
     * example "ops/daily" becomes "ops-daily".
     */
    protected String sanitizePrefix(final String prefix) {
        return prefix.replaceAll("/", "-");
    }

    protected File createTempFile(final String title) throws IOException {
        return createTempFile(title, getFileSuffix());
    }

    /**
     * The file is created in the JVM's `java.io.tmpdir`. `Files.createTempFile` inserts random
     * characters between the sanitized title and the suffix, so equal titles never collide on
     * disk.
     */
    protected File createTempFile(final String title, final String suffix) throws IOException {
        final String sanitizedTitle = sanitizePrefix(title);
        return Files.createTempFile(Path.of(System.getProperty("java.io.tmpdir")), sanitizedTitle, suffix).toFile();
    }

    /**
     * Returns one entry per result, in the input order, each titled by the helper against the
     * report's dashboards.
     */
    protected List<ResultAndTitle> addTitlesToSearchResults(final ReportConfiguration report, final List<WidgetAndResult> results) {
        return results
                .stream()
                .map(result -> new ResultAndTitle(result, formatRendererHelper.createTitleFor(report, result)))
                .toList();
    }

    protected String createDefaultTitleFor(final String widgetType) {
        return formatRendererHelper.createDefaultTitleFor(widgetType);
    }

    protected WebSession newWebSessionFor(String userName) {
        return reportSessionCreator.createSessionForUser(userName);
    }

    /**
     * Blocks until the future completes. If the failure's cause is a jakarta `NotFoundException`,
     * the call returns an empty summary stamped with the current UTC time and holding one search
     * error, whose message comes from the wrapping exception `e` rather than from the cause. Any
     * other failure, including interruption, is rethrown as an unchecked `RuntimeException`.
     */
    protected WidgetValueSummary safeGet(final Future<WidgetValueSummary> resultFuture) {
        try {
            return resultFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause();
            // forward not found error
            if (cause instanceof NotFoundException) {
                return WidgetValueSummary.create(
                        Collections.emptySet(),
                        DateTime.now(DateTimeZone.UTC),
                        Collections.emptySet(),
                        Set.of((SearchError) e::getMessage)
                );
            }
            throw new RuntimeException("Unable to wait for reporting widget results: ", e);
        }
    }

    /**
     * Appends "-2", "-3", … until the name is unused, then records it. Asking for "table" three
     * times yields "table", "table-2" and "table-3".
     */
    protected String createUniqueName(final String baseName) {
        String name = baseName;
        int index = 2;
        while (names.contains(name)) {
            name = baseName + "-" + index++;
        }
        names.add(name);
        return name;
    }
}
