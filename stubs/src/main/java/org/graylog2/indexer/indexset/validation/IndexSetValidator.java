// Stand-in for the host server's index set validation: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.validation;

import jakarta.inject.Inject;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;

import java.util.Optional;
import java.util.regex.Pattern;

/** Checks a new index set: a well-formed index prefix that no other index set's prefix starts with or is the start of. */
public class IndexSetValidator {
    private static final Pattern INDEX_PREFIX = Pattern.compile("^[a-z0-9][a-z0-9_+-]*$");

    private final IndexSetService indexSetService;

    @Inject
    public IndexSetValidator(IndexSetService indexSetService) {
        this.indexSetService = indexSetService;
    }

    public Optional<Violation> validate(IndexSetConfig config) {
        if (config.indexPrefix() == null || !INDEX_PREFIX.matcher(config.indexPrefix()).matches()) {
            return Optional.of(new Violation("Index prefix <" + config.indexPrefix() + "> must start with a letter or digit and hold only lower-case letters, digits, _, + and -"));
        }
        return indexSetService.findAll().stream()
                .filter(other -> !other.id().equals(config.id()))
                .filter(other -> other.indexPrefix().startsWith(config.indexPrefix()) || config.indexPrefix().startsWith(other.indexPrefix()))
                .findFirst()
                .map(other -> new Violation("Index prefix <" + config.indexPrefix() + "> would conflict with index set <" + other.title() + ">"));
    }

    public record Violation(String message) {
    }
}
