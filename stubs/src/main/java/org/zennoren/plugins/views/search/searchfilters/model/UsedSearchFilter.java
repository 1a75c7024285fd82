// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A search filter applied to a query or widget, referenced by id ("referenced") or given inline
 * ("inlineQueryString", also taken when "type" is missing).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        defaultImpl = InlineQueryStringSearchFilter.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = InlineQueryStringSearchFilter.class, name = InlineQueryStringSearchFilter.TYPE),
        @JsonSubTypes.Type(value = ReferencedQueryStringSearchFilter.class, name = ReferencedQueryStringSearchFilter.TYPE)
})
public interface UsedSearchFilter {
    @JsonProperty("id")
    String id();

    @JsonProperty("title")
    String title();

    @JsonProperty("queryString")
    String queryString();

    @JsonProperty("negation")
    boolean negation();

    @JsonProperty("disabled")
    boolean disabled();

    /** The model type of stored search filters in content packs. */
    org.graylog2.contentpacks.model.ModelType SEARCH_FILTER_V1 = org.graylog2.contentpacks.model.ModelType.of("search_filter", "1");

    /** The filter as a content pack holds it: as it is (a referenced filter keeps its id). */
    default UsedSearchFilter toContentPackEntity(org.graylog2.contentpacks.EntityDescriptorIds entityDescriptorIds) {
        return this;
    }

    /** The filter as installed from a content pack. */
    default UsedSearchFilter toNativeEntity(java.util.Map<String, org.graylog2.contentpacks.model.entities.references.ValueReference> parameters,
                                            java.util.Map<org.graylog2.contentpacks.model.entities.EntityDescriptor, Object> nativeEntities) {
        return this;
    }

    /** A referenced filter is needed by the entity that uses it: an edge from that entity to the stored filter. */
    default void resolveNativeEntity(org.graylog2.contentpacks.model.entities.EntityDescriptor entityDescriptor,
                                     com.google.common.graph.MutableGraph<org.graylog2.contentpacks.model.entities.EntityDescriptor> graph) {
        if (this instanceof ReferencedSearchFilter && id() != null) {
            graph.putEdge(entityDescriptor, org.graylog2.contentpacks.model.entities.EntityDescriptor.create(id(), SEARCH_FILTER_V1));
        }
    }

    /** A referenced filter that the pack holds is installed before the entity that uses it. */
    default void resolveForInstallation(org.graylog2.contentpacks.model.entities.Entity entity,
                                        java.util.Map<String, org.graylog2.contentpacks.model.entities.references.ValueReference> parameters,
                                        java.util.Map<org.graylog2.contentpacks.model.entities.EntityDescriptor, org.graylog2.contentpacks.model.entities.Entity> entities,
                                        com.google.common.graph.MutableGraph<org.graylog2.contentpacks.model.entities.Entity> graph) {
        if (this instanceof ReferencedSearchFilter && id() != null) {
            final org.graylog2.contentpacks.model.entities.Entity filterEntity =
                    entities.get(org.graylog2.contentpacks.model.entities.EntityDescriptor.create(id(), SEARCH_FILTER_V1));
            if (filterEntity != null) {
                graph.putEdge(entity, filterEntity);
            }
        }
    }
}
