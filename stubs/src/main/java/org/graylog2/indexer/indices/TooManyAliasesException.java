// Stand-in for the host server's index API: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices;

import java.util.Set;

/** More than one index carries an index set's write alias, so its write index is ambiguous. */
public class TooManyAliasesException extends RuntimeException {
    private final Set<String> indices;

    public TooManyAliasesException(Set<String> indices) {
        super("More than one index in deflector alias: " + indices);
        this.indices = indices;
    }

    public Set<String> getIndices() {
        return indices;
    }
}
