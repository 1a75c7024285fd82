// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchtypes.MessageList;

import java.util.Optional;

/** One part of a query's work (a message list, a pivot...), and its result. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = MessageList.class, name = MessageList.NAME)})
public interface SearchType {
    @JsonProperty("id")
    String id();

    @JsonProperty("type")
    String type();

    @JsonProperty("query")
    Optional<BackendQuery> query();

    /** The search type's own time range; without one it uses its query's. */
    default Optional<org.zennoren.plugins.views.search.timeranges.DerivedTimeRange> timerange() {
        return Optional.empty();
    }

    /** The search type's own streams; without any it uses its query's. */
    default java.util.Set<String> streams() {
        return java.util.Set.of();
    }

    /** The stream ids as a content pack names them: the content pack id of each stream where the export gives one. */
    default java.util.Set<String> mappedStreams(org.graylog2.contentpacks.EntityDescriptorIds entityDescriptorIds) {
        return streams().stream()
                .map(streamId -> entityDescriptorIds.get(new org.graylog2.contentpacks.model.entities.EntityDescriptor(streamId, "stream"))
                        .orElse(streamId))
                .collect(java.util.stream.Collectors.toSet());
    }

    /** The search type as a content pack carries it. */
    default org.graylog2.contentpacks.model.entities.SearchTypeEntity toContentPackEntity(org.graylog2.contentpacks.EntityDescriptorIds entityDescriptorIds) {
        throw new UnsupportedOperationException("Search type " + type() + " has no content pack form");
    }

    interface Result {
        @JsonProperty("id")
        String id();

        @JsonProperty("type")
        String type();

        /** The name of the search type the result belongs to, if it has one. */
        default String name() {
            return null;
        }
    }
}
