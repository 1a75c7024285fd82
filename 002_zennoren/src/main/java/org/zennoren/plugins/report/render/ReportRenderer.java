/*
 * Chooses the renderer for a request's output format from the injected format-to-renderer map and
 * delegates `fetch` to it.
 */
package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportLayout;

public class ReportRenderer {
    private final Map<ReportFormat, FormatRenderer> renderers;

    @Inject
    public ReportRenderer(final Map<ReportFormat, FormatRenderer> renderers) {
        this.renderers = renderers;
    }

    public Optional<ReportAsset> fetch(final RenderReportRequest request) throws RenderException {
        // A null report, layout or format falls back to PDF, since each `map` step yields empty on
        // null.
        final ReportFormat format = Optional.ofNullable(request.report())
                .map(ReportConfiguration::layout)
                .map(ReportLayout::format)
                .orElse(ReportFormat.PDF);
        // A format with no bound renderer raises an unchecked `IllegalStateException`, not a
        // `RenderException`.
        final FormatRenderer renderer =
                Optional.ofNullable(renderers.get(format))
                        .orElseThrow(() -> new IllegalStateException("Invalid format specified for report: " + format));
        return renderer.fetch(request);
    }
}
