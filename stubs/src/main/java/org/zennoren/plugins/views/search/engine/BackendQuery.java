// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;

/** A query in the search backend's language. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ElasticsearchQueryString.class)
@JsonSubTypes({@JsonSubTypes.Type(value = ElasticsearchQueryString.class, name = ElasticsearchQueryString.NAME)})
public interface BackendQuery {
    String queryString();
}
