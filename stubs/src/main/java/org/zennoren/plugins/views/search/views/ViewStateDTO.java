// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** One page (query) of a view: its widgets, which search types feed each widget, titles and positions. */
public record ViewStateDTO(@JsonProperty("title") Optional<String> title,
                           @JsonProperty("widgets") Set<WidgetDTO> widgets,
                           @JsonProperty("widget_mapping") Map<String, Set<String>> widgetMapping,
                           @JsonProperty("titles") Titles titles,
                           @JsonProperty("positions") Map<String, WidgetPositionDTO> positions) {
    public ViewStateDTO {
        title = title == null ? Optional.empty() : title;
        widgets = widgets == null ? Set.of() : widgets;
        widgetMapping = widgetMapping == null ? Map.of() : widgetMapping;
        titles = titles == null ? new Titles(Map.of()) : titles;
        positions = positions == null ? Map.of() : positions;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** A copy with other widgets. */
    public static final class Builder {
        private final ViewStateDTO from;
        private Set<WidgetDTO> widgets;

        private Builder(ViewStateDTO from) {
            this.from = from;
            this.widgets = from.widgets();
        }

        public Builder widgets(Set<WidgetDTO> widgets) {
            this.widgets = widgets;
            return this;
        }

        public ViewStateDTO build() {
            return new ViewStateDTO(from.title(), widgets, from.widgetMapping(), from.titles(), from.positions());
        }
    }

    /** Titles by kind; widget titles by widget id. */
    public record Titles(@JsonProperty("widget") Map<String, String> widget) {
        public Titles {
            widget = widget == null ? Map.of() : widget;
        }

        public Optional<String> widgetTitle(String widgetId) {
            return Optional.ofNullable(widget.get(widgetId));
        }
    }
}
