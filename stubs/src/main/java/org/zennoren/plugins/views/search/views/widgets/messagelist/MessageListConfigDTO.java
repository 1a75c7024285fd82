// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views.widgets.messagelist;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

import java.util.LinkedHashSet;

/** A message table widget: the fields it shows, in order. */
public record MessageListConfigDTO(@JsonProperty("fields") LinkedHashSet<String> fields) implements WidgetConfigDTO {
    public MessageListConfigDTO {
        fields = fields == null ? new LinkedHashSet<>() : fields;
    }
}
