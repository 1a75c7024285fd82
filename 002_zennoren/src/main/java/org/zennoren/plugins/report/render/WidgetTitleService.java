package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.widgets.aggregation.AggregationConfigDTO;

/**
 * A dedicated service class to resolve a widget's title from two sources, the report and dashboard configuration.
 * Both require to load the corresponding dashboard from the database to access the right information. In case of
 * missing information, the accessed dashboard will have to be replaced by a sensible default.
 */
public class WidgetTitleService {

    /**
     * Used as the widget type when the dashboard widget is not found. It reaches the default
     * branch and so yields "chart" as the title.
     */
    public static String UNKNOWN_WIDGET_TITLE = "chart";

    private final ViewService viewService;

    @Inject
    public WidgetTitleService(final ViewService viewService) {
        this.viewService = viewService;
    }

    public String createDefaultTitleFor(final String widgetType) {
        return createDefaultTitleFor(widgetType, Optional.empty());
    }

    /**
     * Creates the title for a reporting widget by evaluating these layers in order:
     * <ol>
     *   <li>The title of the reporting widget</li>
     *   <li>The widget title stored in the corresponding dashboard view</li>
     *   <li>A default derived from the dashboard widget configuration</li>
     * </ol>
     * The first layer that defines a title wins.
     *
     * @param report       the report configuration
     * @param searchResult a wrapper containing the corresponding executed reporting widget and the calculated result.
     * @return the title.
     */
    public String createTitleFor(final ReportConfiguration report, final WidgetAndResult searchResult) {
        return searchResult.widget()
                .title()
                .orElse(getTitleFromReportConfigFor(report, searchResult.widget().dashboardId(), searchResult.widget().dashboardWidgetId()));
    }


    private String createDefaultTitleForAggregation(final AggregationConfigDTO config) {
        // Each series is labelled by its configured name, or by its function when unnamed. A
        // series named "Latency" with row pivots on source and level gives "Aggregating Latency by
        // source, level".
        final var part1 = "Aggregating " + String.join(", ", config.series().stream().map(s -> s.config().name() != null ? s.config().name() : s.function()).toList());
        final var rowPivots = config.rowPivots();
        if (rowPivots == null || rowPivots.isEmpty()) {
            return part1;
        } else {
            // A single row pivot may contribute several fields; all are listed in order.
            final var part2 = "by " + String.join(", ", config.rowPivots().stream().flatMap(r -> r.fields().stream()).toList());
            return part1 + " " + part2;
        }
    }


    private String createDefaultTitleFor(final Optional<WidgetDTO> widget) {
        final var type = widget.map(WidgetDTO::type).orElse(UNKNOWN_WIDGET_TITLE);
        final var config = widget.map(WidgetDTO::config);
        return createDefaultTitleFor(type, config);
    }

    private String createDefaultTitleFor(final String widgetType, Optional<WidgetConfigDTO> config) {
        return switch (widgetType) {
            case "logs" -> "Untitled Log view";
            case "investigations" -> "Untitled Investigations Overview";
            case "aggregation" -> {
                // The aggregation summary is built only when the config really is an
                // AggregationConfigDTO. Otherwise the generic title is used.
                if (config.isPresent() && config.get() instanceof AggregationConfigDTO agg) {
                    yield createDefaultTitleForAggregation(agg);
                }
                yield "Untitled Aggregation";
            }
            case "messages" -> "Untitled Message Table";
            case "events" -> "Untitled Events Overview";
            // Unknown widget types use the raw type string as their title.
            default -> widgetType;
        };
    }

    private Optional<WidgetDTO> widgetDTOFromState(final ViewStateDTO state, final String dashboardWidgetId) {
        // If no widget has this id, the result is empty and a default title is built instead.
        return state.widgets()
                .stream()
                .filter(dto -> dto.id().equals(dashboardWidgetId))
                .findAny();
    }

    private String titleFromViewState(final ViewStateDTO vs, final String dashboardWidgetId) {
        return vs.titles()
                .widgetTitle(dashboardWidgetId)
                .orElse(createDefaultTitleFor(widgetDTOFromState(vs, dashboardWidgetId)));
    }


    private String getTitleFromReportConfigFor(final ReportConfiguration report, final String dashboardId, final String dashboardWidgetId) {
        final Optional<ViewDTO> dashboard = viewService.get(dashboardId);
        // titleFromViewState always yields a string. "title_not_available" appears only when the
        // dashboard cannot be loaded or has no view states.
        return dashboard.flatMap(vd -> vd.state().values().stream()
                        .filter(vs -> widgetDTOFromState(vs, dashboardWidgetId).isPresent())
                        .findAny()
                        .or(() -> vd.state().values().stream().findAny())
                        .map(vs -> titleFromViewState(vs, dashboardWidgetId)))
                .orElse("title_not_available");
    }

}
