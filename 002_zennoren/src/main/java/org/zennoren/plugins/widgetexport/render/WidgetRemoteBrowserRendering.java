/*
 * Gives a remote browser the print settings and the relative page address it needs to render one
 * widget export, both taken from the wrapped render request. The orientation follows the request
 * but the page size is fixed. The address depends on the widget type: simple list widgets get a
 * bare render path, and every other widget gets a render path carrying time query parameters.
 */
package org.zennoren.plugins.widgetexport.render;

import jakarta.ws.rs.core.UriBuilder;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.render.pdf.PageSize;
import org.zennoren.plugins.report.render.pdf.PrintOptions;
import org.zennoren.plugins.report.render.pdf.RemoteBrowserRendering;

public class WidgetRemoteBrowserRendering implements RemoteBrowserRendering {

    private final WidgetRenderRequest request;

    public WidgetRemoteBrowserRendering(WidgetRenderRequest request) {
        this.request = request;
    }

    @Override
    public PrintOptions getPrintOptions() {
        PrintOptions printOptions = new PrintOptions();
        // Only LANDSCAPE maps to landscape; any other orientation value falls back to portrait.
        printOptions.setOrientation(request.orientation().equals(ReportLayout.Orientation.LANDSCAPE) ? PrintOptions.Orientation.LANDSCAPE : PrintOptions.Orientation.PORTRAIT);
        ReportLayout.PageSize pageSize = ReportLayout.DEFAULT_PAGESIZE;
        // The request plays no part in page size: the layout default is always used, passed to
        // PageSize as height first, then width.
        printOptions.setPageSize(new PageSize(pageSize.getHeight(), pageSize.getWidth()));
        return printOptions;
    }

    @Override
    public String constructUrl() {
        if ("simple_list_widget".equals(request.widgetType())) {
            return UriBuilder
                    .fromUri("/widgetexport/" + request.widgetExportRequestId() + "/simple_list_render")
                    .toString();
        } else {
            UriBuilder uriBuilder = UriBuilder
                    .fromUri("/widgetexport/" + request.widgetExportRequestId() + "/render");
            // The absolute range parameters are added only when the request has a time range,
            // while "now" is appended either way, so a request with no range yields a URL whose
            // only parameter is now.
            request.timeRange().ifPresent(timeRange -> {
                uriBuilder.queryParam("rangetype", "absolute");
                uriBuilder.queryParam("from", formatDate(timeRange.getFrom()));
                uriBuilder.queryParam("to", formatDate(timeRange.getTo()));
            });
            uriBuilder.queryParam("now", formatDate(request.triggeredAt()));
            return uriBuilder.toString();
        }
    }
}
