// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

import org.zennoren.plugins.views.search.elasticsearch.QueryParam;

import java.util.Set;

/** A search needs a licensed feature (parameters) and no valid licence is installed. */
public class MissingEnterpriseLicenseException extends RuntimeException {
    private final Set<QueryParam> parameters;

    public MissingEnterpriseLicenseException(String message, Set<QueryParam> parameters) {
        super(message);
        this.parameters = parameters;
    }

    public Set<QueryParam> parameters() {
        return parameters;
    }
}
