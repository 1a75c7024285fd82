/*
 * Carries what a remote browser needs to render one exported widget; WidgetRemoteBrowserRendering
 * reads it to build the page URL and its query parameters.
 */
package org.zennoren.plugins.widgetexport.render;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportLayout;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;

/**
 * An empty timeRange means no from or to parameters are added to the render URL.
 */
public record WidgetRenderRequest(String widgetExportRequestId,
                                  String widgetType,
                                  ReportLayout.Orientation orientation,
                                  String userName,
                                  Optional<AbsoluteRange> timeRange,
                                  DateTime triggeredAt) {
}
