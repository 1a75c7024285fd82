/*
 * Reads every repository document straight from its collection and rebuilds its file list,
 * replacing each rule file whose product is null with a copy whose metadata comes from parsing the
 * content stored in GridFS under the file's id. Directory entries and files that already have a
 * product are kept as they are, in their original order. A repository is saved through
 * DBGitRepositoryService only when at least one of its files was selected. A file that cannot be
 * loaded or parsed keeps its stored entry, and the rest of the migration goes on.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.graylog2.database.MongoCollections;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.securityapp.sigma.git.DBGitRepositoryService;
import org.zennoren.plugins.securityapp.sigma.git.GitRepository;
import org.zennoren.plugins.securityapp.sigma.git.SigmaRepoFile;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

/**
 * Gives the rule files of cloned repositories stored before the file list held them the title,
 * description, product and tags of their rule, read from the file stored in GridFS, as a new clone
 * records them.
 */
public class V202305031400_UpdateSigmaRepoFileMetadata extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V202305031400_UpdateSigmaRepoFileMetadata.class);

    private final MongoCollections mongoCollections;
    private final DBGitRepositoryService dbGitRepositoryService;
    private final GridFSFileService gridFSFileService;
    private final SigmaRuleParser sigmaRuleParser;

    @Inject
    public V202305031400_UpdateSigmaRepoFileMetadata(MongoCollections mongoCollections,
                                                     DBGitRepositoryService dbGitRepositoryService,
                                                     GridFSFileService gridFSFileService,
                                                     SigmaRuleParser sigmaRuleParser) {
        this.mongoCollections = mongoCollections;
        this.dbGitRepositoryService = dbGitRepositoryService;
        this.gridFSFileService = gridFSFileService;
        this.sigmaRuleParser = sigmaRuleParser;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-05-03T14:00:00Z");
    }

    @Override
    public void upgrade() {
        final List<GitRepository> repositories = new ArrayList<>();
        // All repositories are loaded into a list before any of them is updated.
        mongoCollections.collection(DBGitRepositoryService.COLLECTION_NAME, GitRepository.class).find().into(repositories);
        for (GitRepository repository : repositories) {
            boolean changed = false;
            final List<SigmaRepoFile> files = new ArrayList<>();
            for (SigmaRepoFile file : repository.files()) {
                // A non-null product marks a file whose metadata was already filled, for example
                // "correlation" for a correlation rule.
                if ("file".equals(file.type()) && file.product() == null) {
                    files.add(withRuleMetadata(file));
                    changed = true;
                } else {
                    files.add(file);
                }
            }
            // changed is set whenever a file was selected, even if its metadata could not be read,
            // so such a repository is still written with its entries as they were.
            if (changed) {
                dbGitRepositoryService.update(repository.toBuilder().files(files).build());
            }
        }
    }

    /**
     * Returns a copy of the entry that keeps its id, name, type and path and takes its title,
     * description, product and tags from the parsed rule; on any failure it returns the entry
     * unchanged.
     */
    private SigmaRepoFile withRuleMetadata(SigmaRepoFile file) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole GridFS file under the entry's id is loaded into memory before parsing.
            gridFSFileService.loadFileStream(file.id(), bytes);
            final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(bytes.toByteArray()));
            final String product;
            // The product comes from a detection rule's log source; a correlation rule gets the
            // literal "correlation", and any other kind of rule gets "unknown".
            if (rule instanceof SigmaDetectionRule detectionRule) {
                product = detectionRule.logSource().product();
            } else if (rule instanceof SigmaCorrelationRule) {
                product = "correlation";
            } else {
                product = "unknown";
            }
            // A missing description is stored as an empty string, while missing tags stay null;
            // tags [a, b] become "a b".
            return SigmaRepoFile.builder()
                    .id(file.id())
                    .name(file.name())
                    .title(rule.title())
                    .type(file.type())
                    .path(file.path())
                    .ruleDescription(rule.description() != null ? rule.description() : "")
                    .product(product)
                    .tags(rule.tags() != null ? String.join(" ", rule.tags()) : null)
                    .build();
        } catch (Exception e) {
            // Every exception is caught, load failures as well as parse failures, so one
            // unreadable file does not stop the remaining files or repositories.
            LOG.warn("Sigma repository file <{}> could not be read and keeps its stored metadata: {}", file.path(), e.getMessage());
            return file;
        }
    }
}
