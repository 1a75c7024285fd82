// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.NativeEntityConverter;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;

import java.util.Map;
import java.util.Set;

/** A search as a content pack holds it; the native search gets a new id when it is saved. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SearchEntity(@JsonProperty("queries") Set<Query> queries,
                           @JsonProperty("parameters") Set<Parameter> parameters) implements NativeEntityConverter<Search> {
    public SearchEntity {
        queries = queries == null ? Set.of() : queries;
        parameters = parameters == null ? Set.of() : parameters;
    }

    @Override
    public Search toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        return new Search(null, queries, this.parameters, null);
    }
}
