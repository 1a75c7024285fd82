/*
 * Pairs a report widget with the outcome of its search; each of the two short constructors fills
 * either the result or the error and leaves the other null.
 */
package org.zennoren.plugins.report.render;

import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;

public record WidgetAndResult(ReportWidget widget, SearchType.Result result, SearchError error) {
    public WidgetAndResult(ReportWidget widget, SearchType.Result result) {
        this(widget, result, null);
    }

    public WidgetAndResult(ReportWidget widget, SearchError error) {
        this(widget, null, error);
    }
}
