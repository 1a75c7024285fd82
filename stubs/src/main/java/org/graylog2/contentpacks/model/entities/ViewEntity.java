// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.NativeEntityConverter;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.plugins.views.search.views.ViewDTO;

import java.util.Map;
import java.util.Optional;

/** A view (saved search or dashboard) as a content pack holds it, with its search and pages. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ViewEntity(@JsonProperty("type") ViewDTO.Type type,
                         @JsonProperty("title") String title,
                         @JsonProperty("search") SearchEntity search,
                         @JsonProperty("state") Map<String, ViewStateEntity> state) implements NativeEntityConverter<ViewDTO.Builder> {
    public ViewEntity {
        state = state == null ? Map.of() : state;
    }

    /** A builder of the native view without id, search or pages; the caller sets those. */
    @Override
    public ViewDTO.Builder toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        return new ViewDTO(null, type, title, null, Optional.empty(), Map.of(), null).toBuilder();
    }
}
