// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import java.util.Map;

/** A finished run of a search: the results by query id. */
public class SearchJob {
    private final Search search;
    private final String owner;
    private final Map<String, QueryResult> results;

    public SearchJob(Search search, String owner, Map<String, QueryResult> results) {
        this.search = search;
        this.owner = owner;
        this.results = results;
    }

    private final String id = new org.bson.types.ObjectId().toHexString();
    private final java.util.Set<org.zennoren.plugins.views.search.errors.SearchError> errors = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public String getId() {
        return id;
    }

    /** The run's id, the search's id and the owner. */
    public SearchJobIdentifier getSearchJobIdentifier() {
        return new SearchJobIdentifier(id, search == null ? null : search.id(), owner);
    }

    public void addError(org.zennoren.plugins.views.search.errors.SearchError error) {
        errors.add(error);
    }

    public java.util.Set<org.zennoren.plugins.views.search.errors.SearchError> getErrors() {
        return java.util.Set.copyOf(errors);
    }

    public Search getSearch() {
        return search;
    }

    public String getOwner() {
        return owner;
    }

    public Map<String, QueryResult> results() {
        return results;
    }
}
