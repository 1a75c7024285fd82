// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/** A set of indices sharing a prefix and settings, written through one write alias. */
public interface IndexSet {
    IndexSetConfig getConfig();

    String getIndexPrefix();

    String getWriteIndexAlias();

    /** The index that the write alias points to: the first index (number 0) of the prefix. */
    default String getNewestIndex() {
        return getIndexPrefix() + "_0";
    }

    /** Creates the first index and points the write alias at it; the host does it on the search server. */
    default void setUp() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> cannot be set up without a search server");
    }

    /** Starts a new write index; the host does it on the search server. */
    default void cycle() {
        throw new UnsupportedOperationException("Index set <" + getIndexPrefix() + "> cannot be cycled without a search server");
    }

    /** The indices of this set; the host reads them from the search server. */
    default String[] getManagedIndices() {
        throw new UnsupportedOperationException("The indices of index set <" + getIndexPrefix() + "> are not known here");
    }

    /** Each index of this set with its aliases; the write index carries the write alias. */
    default Map<String, Set<String>> getAllIndexAliases() {
        throw new UnsupportedOperationException("The aliases of index set <" + getIndexPrefix() + "> are not known here");
    }

    /** Newest index first, by the number after the last underscore (e.g. test_12 before test_3). */
    default Comparator<String> indexComparator() {
        return Comparator.comparingLong((String name) -> {
            final String suffix = name.substring(name.lastIndexOf('_') + 1);
            return suffix.chars().allMatch(Character::isDigit) && !suffix.isEmpty() ? Long.parseLong(suffix) : -1L;
        }).reversed();
    }
}
