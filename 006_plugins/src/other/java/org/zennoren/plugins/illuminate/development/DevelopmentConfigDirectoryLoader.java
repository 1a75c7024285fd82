/*
 * Builds processing content and lists lookup files from a local development directory instead of a
 * packaged bundle. loadProcessingContent walks the whole directory tree, parses each .tml or .toml
 * file except bundle.toml, and merges what each file yields into maps keyed by ID, so IDs must be
 * unique across all files. A file that fails to parse, or that repeats an ID, is logged and
 * skipped while the walk continues. The remaining methods find CSV files anywhere in the tree and
 * check for index or lookup files, using the same engine-and-version directory layout as the
 * production bundle.
 */
package org.zennoren.plugins.illuminate.development;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.zennoren.plugins.illuminate.bundle.content.BundleContentException;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContentReader;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Loads processing content and lookup files from the TOML and CSV files inside a given development config directory.
 */
@Singleton
public class DevelopmentConfigDirectoryLoader {

    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentConfigDirectoryLoader.class);
    public static final String EXTENSION_CSV = ".csv";
    /**
     * Both ".tml" and ".toml" are accepted as content files.
     */
    public static final String EXTENSION_TML = ".tml";
    public static final String EXTENSION_TOML = ".toml";
    /**
     * Matched by file name alone, so a file with this name is skipped at any depth in the tree.
     */
    public static final String BUNDLE_TOML = "bundle.toml";

    private final Path configPath;
    private final BundleProcessingContentReader parser;

    @Inject
    public DevelopmentConfigDirectoryLoader(@Named("illuminate_config_directory") Path configPath,
                                            BundleProcessingContentReader parser) {
        this.configPath = configPath;
        this.parser = parser;
    }

    /**
     * Returns empty only when the directory is missing. An existing directory with no usable files
     * gives a present but empty content object.
     */
    public Optional<BundleProcessingContent> loadProcessingContent() throws IOException {
        if (Files.notExists(configPath)) {
            return Optional.empty();
        }

        // Keyed by ID so that duplicates across files can be detected; the first file visited
        // keeps the ID. walkFileTree gives no ordering guarantee, so which file wins is not fixed.
        final Map<String, PipelineDao> pipelines = new HashMap<>();
        final Map<String, RuleDao> rules = new HashMap<>();
        final Map<String, LookupTableDto> lookupTables = new HashMap<>();
        final Map<String, CacheDto> lookupCaches = new HashMap<>();
        final Map<String, DataAdapterDto> lookupDataAdapters = new HashMap<>();
        final Map<String, BundleProcessingContent.PipelineGroup> pipelineGroups = new HashMap<>();

        Files.walkFileTree(configPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                try {
                    final String fileName = file.getFileName().toString();
                    if (!fileName.endsWith(EXTENSION_TML) && !fileName.endsWith(EXTENSION_TOML)) {
                        LOG.debug("Skipping <{}>. Only [{}] and [{}] files are supported.", file, EXTENSION_TML, EXTENSION_TOML);
                        return FileVisitResult.CONTINUE;
                    }

                    if (fileName.equals(BUNDLE_TOML)) {
                        LOG.debug("Skipping {} file.", BUNDLE_TOML);
                        return FileVisitResult.CONTINUE;
                    }

                    LOG.debug("Loading config from <{}>", file);

                    // The parser works from the File, so each file is read independently of the
                    // others.
                    final BundleProcessingContent dto = parser.parse(file.toFile());
                    for (PipelineDao pipeline : dto.pipelines()) {
                        if (pipelines.containsKey(pipeline.id())) {
                            // The exception is caught below, which skips only the rest of this
                            // file. Any items from this file stored before the duplicate remain in
                            // the maps.
                            throw new IllegalArgumentException("Duplicate pipeline ID <" + pipeline.id() + ">");
                        }
                        pipelines.put(pipeline.id(), pipeline);
                    }
                    for (RuleDao rule : dto.rules()) {
                        if (rules.containsKey(rule.id())) {
                            throw new IllegalArgumentException("Duplicate rule ID <" + rule.id() + ">");
                        }
                        rules.put(rule.id(), rule);
                    }
                    for (LookupTableDto lookupTable : dto.lookupTables()) {
                        if (lookupTables.containsKey(lookupTable.id())) {
                            throw new IllegalArgumentException("Duplicate lookup table ID <" + lookupTable.id() + ">");
                        }
                        lookupTables.put(lookupTable.id(), lookupTable);
                    }

                    for (CacheDto lookupCache : dto.lookupCaches()) {
                        if (lookupCaches.containsKey(lookupCache.id())) {
                            throw new IllegalArgumentException("Duplicate lookup cache ID <" + lookupCache.id() + ">");
                        }
                        lookupCaches.put(lookupCache.id(), lookupCache);
                    }

                    for (DataAdapterDto lookupDataAdapter : dto.lookupDataAdapters()) {
                        if (lookupDataAdapters.containsKey(lookupDataAdapter.id())) {
                            throw new IllegalArgumentException("Duplicate lookup data adapter ID <" + lookupDataAdapter.id() + ">");
                        }
                        lookupDataAdapters.put(lookupDataAdapter.id(), lookupDataAdapter);
                    }

                    for (BundleProcessingContent.PipelineGroup piplineGroups : dto.pipelineGroups()) {
                        if (pipelineGroups.containsKey(piplineGroups.id())) {
                            throw new IllegalArgumentException("Duplicate pipeline group ID <" + piplineGroups.id() + ">");
                        }
                        pipelineGroups.put(piplineGroups.id(), piplineGroups);
                    }
                } catch (Exception e) {
                    // Any failure here, parse errors included, is downgraded to a log entry so
                    // that one bad file doesn't stop the load.
                    LOG.error("Failed to read file [{}]. Skipping.", file.getFileName(), e);
                }

                return FileVisitResult.CONTINUE;
            }
        });

        // Values are copied into new sets, so the maps' contents are handed over without the ID
        // keys.
        final BundleProcessingContent dto = BundleProcessingContent.builder()
                .pipelines(new HashSet<>(pipelines.values()))
                .rules(new HashSet<>(rules.values()))
                .lookupTables(new HashSet<>(lookupTables.values()))
                .lookupCaches(new HashSet<>(lookupCaches.values()))
                .lookupDataAdapters(new HashSet<>(lookupDataAdapters.values()))
                .pipelineGroups(new HashSet<>(pipelineGroups.values()))
                .build();

        return Optional.of(dto);
    }

    /**
     * Unlike loadProcessingContent, this checks nothing before walking, so a missing directory
     * surfaces as an IOException from the walk. Matches are collected at every depth.
     */
    public Set<Path> listCsvFiles() throws IOException {
        Set<Path> csvFiles = new HashSet<>();
        Files.walkFileTree(configPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                final String fileName = file.getFileName().toString();
                if (fileName.endsWith(EXTENSION_CSV)) {
                    csvFiles.add(file);
                    return FileVisitResult.CONTINUE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return csvFiles;
    }

    /**
     * Expects files under elasticsearch/v<major>/ relative to the config root. OpenSearch always
     * maps to v7, matching the production bundle layout.
     */
    public boolean elasticSearchFileExists(SearchVersion searchVersion, String fileName) throws BundleContentException {
        if (searchVersion.isElasticsearch()) {
            return Files.exists(configPath.resolve("elasticsearch").resolve("v" + searchVersion.version().getMajorVersion()).resolve(fileName));
        } else if (searchVersion.isOpenSearch()) {
            return Files.exists(configPath.resolve("elasticsearch").resolve("v7").resolve(fileName));
        } else {
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }
    }

    /**
     * Resolves only relative to the config root with no tree search, so a CSV listed by
     * listCsvFiles in a subdirectory must be passed with its relative path.
     */
    public boolean lookupFileExists(String fileName) {
        return Files.exists(configPath.resolve(fileName));
    }
}
