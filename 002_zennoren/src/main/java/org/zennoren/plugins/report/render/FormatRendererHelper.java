/*
 * Builds readable titles for report widgets and picks the fields to show for message-list results.
 * A widget's own title wins. Otherwise its dashboard is loaded through `ViewService`, and the
 * title stored in the view state holding the widget is used. Failing that, a default is derived
 * from the widget type and, for aggregations, from the series and row pivots.
 * `reduceToSelectedFields` reads the same dashboard data to return a message-list widget's
 * configured fields.
 */
package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.widgets.aggregation.AggregationConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO;

public class FormatRendererHelper {

    /**
     * Used as the widget type when no widget DTO is found. Since it matches no switch case, the
     * default branch returns it unchanged as the title.
     */
    public static String UNKNOWN_WIDGET_TITLE = "chart";

    private final ViewService viewService;

    @Inject
    public FormatRendererHelper(final ViewService viewService) {
        this.viewService = viewService;
    }


    /**
     * Passes no config, so the "aggregation" type yields "Untitled Aggregation" here instead of a
     * series-based title.
     */
    public String createDefaultTitleFor(final String widgetType) {
        return createDefaultTitleFor(widgetType, Optional.empty());
    }

    /**
     * Create a title for a given report and search result.
     *
     * @return a title for the widget query
     */
    public String createTitleFor(final ReportConfiguration report, final WidgetAndResult searchResult) {
        // `orElse` evaluates its argument first, so the dashboard lookup through `ViewService`
        // runs even when the widget carries its own title.
        return searchResult.widget().title().orElse(getTitleFromReportConfigFor(
                report,
                searchResult.widget().dashboardId(),
                searchResult.widget().dashboardWidgetId())
        );
    }

    /**
     * Each series is named by its configured name, or by its function when that name is null. With
     * series "count()" (no name) and "Total", and row pivots on fields "source" and "level", the
     * result is "Aggregating count(), Total by source, level".
     */
    private String createDefaultTitleForAggregation(final AggregationConfigDTO config) {
        final String part1 = "Aggregating " + String.join(", ",
                config.series()
                        .stream()
                        .map(s -> s.config().name() != null ? s.config().name() : s.function())
                        .toList()
        );
        // Null or empty row pivots leave off the " by …" part. All fields of all pivots are joined
        // in order.
        if (config.rowPivots() != null && !config.rowPivots().isEmpty()) {
            return part1 + " by " + String.join(", ",
                    config.rowPivots()
                            .stream()
                            .flatMap(r -> r.fields().stream())
                            .toList());
        } else {
            return part1;
        }
    }

    /**
     * An absent widget gives the type "chart" and no config, which the switch returns as the title
     * "chart".
     */
    private String createDefaultTitleFor(final Optional<WidgetDTO> widget) {
        final String type = widget.map(WidgetDTO::type).orElse(UNKNOWN_WIDGET_TITLE);
        final Optional<WidgetConfigDTO> config = widget.map(WidgetDTO::config);

        return createDefaultTitleFor(type, config);
    }

    /**
     * Only "aggregation" looks at the config. Any type not listed becomes the title as is, so
     * "table" yields "table".
     */
    private String createDefaultTitleFor(final String widgetType, final Optional<WidgetConfigDTO> config) {
        final String title;
        switch (widgetType) {
            case "logs":
                title = "Untitled Log view";
                break;
            case "investigations":
                title = "Untitled Investigations Overview";
                break;
            case "aggregation":
                // The config must be present and be an `AggregationConfigDTO`; anything else falls
                // back to the generic aggregation title.
                title = config.isPresent() && config.get() instanceof AggregationConfigDTO
                        ? createDefaultTitleForAggregation((AggregationConfigDTO) config.get())
                        : "Untitled Aggregation";
                break;
            case "messages":
                title = "Untitled Message Table";
                break;
            case "events":
                title = "Untitled Events Overview";
                break;
            default:
                title = widgetType;
        }
        return title;
    }

    private Optional<WidgetDTO> widgetDTOFromState(final ViewStateDTO state, final String dashboardWidgetId) {
        // Matches on widget id. If several widgets share the id, `findAny` may return any of them.
        return state.widgets().stream().filter(dto -> dto.id().equals(dashboardWidgetId)).findAny();
    }

    private String titleFromViewState(final ViewStateDTO vs, final String dashboardWidgetId) {
        // A title saved in the view state overrides the generated default. The default is still
        // built eagerly because `orElse` is used.
        return vs.titles().widgetTitle(dashboardWidgetId)
                .orElse(createDefaultTitleFor(widgetDTOFromState(vs, dashboardWidgetId)));
    }

    /**
     * A dashboard whose state map is empty also ends in "title_not_available", since both
     * `findAny` calls come back empty.
     */
    private String getTitleFromReportConfigFor(final ReportConfiguration report, final String dashboardId, final String dashboardWidgetId) {
        // Uses the view state holding the widget. If no view state holds it, any view state is used
        // and the lookup yields the "chart" default. An unknown dashboard gives
        // "title_not_available".
        return viewService.get(dashboardId)
                .flatMap(dashboard -> dashboard.state()
                        .values()
                        .stream()
                        .filter(vs -> widgetDTOFromState(vs, dashboardWidgetId).isPresent())
                        .findAny()
                        .or(() -> dashboard.state().values().stream().findAny())
                        .map(vs -> titleFromViewState(vs, dashboardWidgetId))
                )
                .orElse("title_not_available");
    }

    /**
     * Returns an empty list in each of these cases: the result is not a message-list result, the
     * dashboard or widget cannot be found, or the widget's config is not a message-list config.
     */
    public List<String> reduceToSelectedFields(final WidgetAndResult widgetAndResult) {
        if (widgetAndResult.result() instanceof MessageList.Result) {
            final ReportWidget reportWidget = widgetAndResult.widget();

            final Optional<WidgetConfigDTO> config = viewService.get(reportWidget.dashboardId())
                    .flatMap(dashboard -> dashboard.findWidgetById(reportWidget.dashboardWidgetId()))
                    .map(WidgetDTO::config);

            if(config.isPresent() && config.get() instanceof MessageListConfigDTO messageListConfigDTO){
                // `Stream.toList` gives an unmodifiable list of the configured fields, in their
                // configured order.
                return messageListConfigDTO.fields().stream().toList();
            }
        }

        return List.of();
    }
}
