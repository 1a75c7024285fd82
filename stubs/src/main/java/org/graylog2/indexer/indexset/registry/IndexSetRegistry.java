// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.registry;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.TooManyAliasesException;

/**
 * All index sets of the server. An index belongs to the set whose prefix it carries followed by a
 * number (e.g. "test_3"); the set's write index is its highest-numbered existing index.
 */
public class IndexSetRegistry {
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory indexSetFactory;
    private final Indices indices;

    @Inject
    public IndexSetRegistry(IndexSetService indexSetService, MongoIndexSet.Factory indexSetFactory, Indices indices) {
        this.indexSetService = indexSetService;
        this.indexSetFactory = indexSetFactory;
        this.indices = indices;
    }

    public Set<IndexSet> getAll() {
        return indexSetService.findAll().stream().map(indexSetFactory::create).collect(Collectors.toSet());
    }

    public Optional<IndexSet> getForIndex(String index) {
        final String hotName = MongoIndexSet.hotIndexName(index);
        return getAll().stream().filter(set -> pattern(set).matcher(hotName).matches()).findFirst();
    }

    public boolean isManagedIndex(String index) {
        return getForIndex(index).isPresent();
    }

    public boolean isCurrentWriteIndex(String index) throws TooManyAliasesException {
        final Optional<IndexSet> indexSet = getForIndex(index);
        if (indexSet.isEmpty()) {
            return false;
        }
        final Pattern pattern = pattern(indexSet.get());
        return indices.getIndexNames().stream()
                .filter(name -> pattern.matcher(name).matches())
                .max((a, b) -> Long.compare(number(a), number(b)))
                .map(index::equals)
                .orElse(false);
    }

    private static Pattern pattern(IndexSet indexSet) {
        return Pattern.compile(Pattern.quote(indexSet.getIndexPrefix()) + "_\\d+");
    }

    private static long number(String index) {
        return Long.parseLong(index.substring(index.lastIndexOf('_') + 1));
    }
}
