/*
 * Decides whether a widget may be used in a report; the `WidgetDTO` form delegates to the string
 * form, which rejects four listed type names.
 */
package org.zennoren.plugins.report.rest;

import java.util.List;
import java.util.function.Predicate;

import org.zennoren.plugins.views.search.views.WidgetDTO;

/**
 * Checks if the widget can be rendered without issues in the Report
 */
public class IsWidgetEligibleForReporting implements Predicate<WidgetDTO> {

    final List<String> dtos = List.of(
            "logs",
            "investigations",
            "events",
            "text"
    );

    @Override
    public boolean test(WidgetDTO widgetDTO) {
        return test(widgetDTO.type());
    }

    public boolean test(String type) {
        // Only an exact, case-sensitive match gives false; a null type gives true.
        return dtos.stream().noneMatch(w -> w.equals(type));
    }
}
