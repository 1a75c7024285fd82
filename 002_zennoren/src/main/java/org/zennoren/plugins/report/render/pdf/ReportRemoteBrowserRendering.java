/*
 * Adapts a RenderReportRequest to the RemoteBrowserRendering contract. It maps the report's layout
 * onto PrintOptions and builds the relative URL of the report's render page. Any layout part that
 * is missing falls back to a ReportLayout default, so a report with no layout still yields
 * complete options.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.ws.rs.core.UriBuilder;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.render.RenderReportRequest;

public class ReportRemoteBrowserRendering implements RemoteBrowserRendering {
    private final RenderReportRequest request;

    public ReportRemoteBrowserRendering(RenderReportRequest request) {
        this.request = request;
    }

    @Override
    public PrintOptions getPrintOptions() {
        ReportConfiguration reportConfiguration = request.report();
        PrintOptions printOptions = new PrintOptions();

        // A null layout becomes an empty one, so each of the following Optional lookups falls back
        // to its default instead of failing.
        ReportLayout layout = Optional.ofNullable(reportConfiguration.layout()).orElse(ReportLayout.empty());

        ReportLayout.Orientation orientation = layout.orientation().orElse(ReportLayout.DEFAULT_ORIENTATION);
        // Any orientation other than LANDSCAPE, including ones added later, maps to portrait.
        printOptions.setOrientation(orientation.equals(ReportLayout.Orientation.LANDSCAPE)
                ? PrintOptions.Orientation.LANDSCAPE
                : PrintOptions.Orientation.PORTRAIT);

        ReportLayout.PageSize pageSize = layout.pageSize().orElse(ReportLayout.DEFAULT_PAGESIZE);
        // The print page size is built from the layout's height first, then its width.
        printOptions.setPageSize(new PageSize(pageSize.getHeight(), pageSize.getWidth()));

        printOptions.setPrintHeader(layout.printHeader());
        layout.header().ifPresent(printOptions::setHeader);

        printOptions.setPrintFooter(layout.printFooter());
        layout.footer().ifPresent(printOptions::setFooter);

        // Use configured logo if present
        if (reportConfiguration.logo() != null && !reportConfiguration.logo().isBlank()) {
            printOptions.setLogo(reportConfiguration.logo());
        }

        printOptions.setPrintPageNumbers(layout.printPageNumbers());
        return printOptions;
    }

    @Override
    public String constructUrl() {
        // The path has no leading slash, so RemoteBrowserService resolves it relative to the
        // render URI. Report "abc" with a time range yields
        // "reports/abc/render?rangetype=absolute&from=…&to=…&now=…", and without one only now is
        // added.
        UriBuilder uriBuilder = UriBuilder.fromUri("reports/" + request.reportId() + "/render");
        request.timeRange().ifPresent(timeRange -> {
            uriBuilder.queryParam("rangetype", "absolute");
            uriBuilder.queryParam("from", formatDate(timeRange.getFrom()));
            uriBuilder.queryParam("to", formatDate(timeRange.getTo()));
        });
        uriBuilder.queryParam("now", formatDate(request.triggeredAt()));

        return uriBuilder.toString();
    }
}
