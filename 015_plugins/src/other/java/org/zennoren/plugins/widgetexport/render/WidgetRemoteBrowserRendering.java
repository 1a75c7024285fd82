/*
 * Turns one WidgetRenderRequest into the page address and print settings a remote browser uses to
 * render that widget; constructUrl picks the render endpoint from the widget type.
 */
package org.zennoren.plugins.widgetexport.render;

import jakarta.ws.rs.core.UriBuilder;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.render.pdf.RemoteBrowserRendering;
import org.openqa.selenium.print.PageSize;
import org.openqa.selenium.print.PrintOptions;

import static org.zennoren.plugins.widgetexport.rest.WidgetExportResource.WIDGET_EXPORT_RESOURCE_PATH;

public class WidgetRemoteBrowserRendering implements RemoteBrowserRendering {

    private final WidgetRenderRequest request;

    public WidgetRemoteBrowserRendering(WidgetRenderRequest request) {
        this.request = request;
    }

    @Override
    public PrintOptions getPrintOptions() {
        final PrintOptions printOptions = new PrintOptions();
        // Portrait is set here whatever orientation the request carries.
        printOptions.setOrientation(PrintOptions.Orientation.PORTRAIT);
        final ReportLayout.PageSize pageSize = ReportLayout.DEFAULT_PAGESIZE;

        // Selenium's PageSize takes height first, so the default size's height and width are
        // passed in that order.
        printOptions.setPageSize(new PageSize(pageSize.getHeight(), pageSize.getWidth()));

        return printOptions;
    }

    @Override
    public String constructUrl() {
        // Simple list widgets get a bare path with no time or now parameters, so the request id
        // abc gives the resource path followed by /abc/simple_list_render.
        if ("simple_list_widget".equals(request.widgetType())) {
            return UriBuilder.fromUri("/" + WIDGET_EXPORT_RESOURCE_PATH + "/" + request.widgetExportRequestId() + "/simple_list_render").toString();
        }

        final var uriBuilder = UriBuilder.fromUri("/" + WIDGET_EXPORT_RESOURCE_PATH + "/" + request.widgetExportRequestId() + "/render");

        // Only an absolute range is forwarded; with no range the page gets just the now parameter.
        request.timeRange().ifPresent(timeRange -> {
            uriBuilder.queryParam("rangetype", "absolute");
            uriBuilder.queryParam("from", formatDate(timeRange.getFrom()));
            uriBuilder.queryParam("to", formatDate(timeRange.getTo()));
        });
        uriBuilder.queryParam("now", formatDate(request.triggeredAt()));

        return uriBuilder.toString();
    }
}
