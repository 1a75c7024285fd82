// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.NativeEntityConverter;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.WidgetPositionDTO;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** One page of a view as a content pack holds it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ViewStateEntity(@JsonProperty("title") Optional<String> title,
                              @JsonProperty("widgets") Set<WidgetDTO> widgets,
                              @JsonProperty("widget_mapping") Map<String, Set<String>> widgetMapping,
                              @JsonProperty("titles") ViewStateDTO.Titles titles,
                              @JsonProperty("positions") Map<String, WidgetPositionDTO> positions) implements NativeEntityConverter<ViewStateDTO> {
    @Override
    public ViewStateDTO toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        return new ViewStateDTO(title, widgets, widgetMapping, titles, positions);
    }
}
