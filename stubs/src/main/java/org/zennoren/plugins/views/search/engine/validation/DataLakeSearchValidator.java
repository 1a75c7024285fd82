// Stand-in for the host server's search validation: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine.validation;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.zennoren.plugins.views.search.Query;

/** A validator for searches that may run against a data lake instead of the search server. */
public abstract class DataLakeSearchValidator implements SearchValidator {
    private static final String DATA_LAKE_QUERY_PREFIX = "data_lake";

    /** Whether the query runs on a data lake backend: its backend query is registered under a "data_lake..." type. */
    protected boolean containsDataLakeSearchElements(Query query) {
        if (query.query() == null) {
            return false;
        }
        final JsonTypeName typeName = query.query().getClass().getAnnotation(JsonTypeName.class);
        final JsonTypeName superTypeName = query.query().getClass().getSuperclass() == null ? null
                : query.query().getClass().getSuperclass().getAnnotation(JsonTypeName.class);
        return (typeName != null && typeName.value().startsWith(DATA_LAKE_QUERY_PREFIX))
                || (superTypeName != null && superTypeName.value().startsWith(DATA_LAKE_QUERY_PREFIX));
    }
}
