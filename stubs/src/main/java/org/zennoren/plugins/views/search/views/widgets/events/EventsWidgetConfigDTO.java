// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views.widgets.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

import java.util.List;

/** An events overview widget: the event fields it shows. */
public record EventsWidgetConfigDTO(@JsonProperty("fields") List<String> fields) implements WidgetConfigDTO {
}
