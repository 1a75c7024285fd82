/*
 * Reads a configuration directory tree for development use, turning each TML/TOML file into bundle
 * processing content and merging them all into one bundle keyed by entity id. The same file
 * filter, isFileValid, is reused by the directory manager's own scan. The loader also lists CSV
 * files anywhere under the directory and checks whether a given file exists at the top level or in
 * a search-engine version folder. Per-file parse and duplicate errors are logged and that file is
 * skipped. Errors from the directory walk itself propagate as IOException.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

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

import org.zennoren.plugins.illuminate.bundle.content.BundleContentException;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContentReader;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DevelopmentConfigDirectoryLoader {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentConfigDirectoryLoader.class);

    public static final String EXTENSION_CSV = ".csv";
    public static final String EXTENSION_TML = ".tml";
    public static final String EXTENSION_TOML = ".toml";
    public static final String BUNDLE_TOML = "bundle.toml";

    /**
     * The directory to read, injected under the name illuminate_config_directory. It is resolved
     * afresh on every call, so edits on disk are seen without a restart.
     */
    private final Path configPath;
    private final BundleProcessingContentReader parser;

    @Inject
    public DevelopmentConfigDirectoryLoader(@Named("illuminate_config_directory") Path configPath,
                                            BundleProcessingContentReader parser) {
        this.configPath = configPath;
        this.parser = parser;
    }

    /**
     * Loads all TOML and TML files of the config directory into the appropriate entities for the graylog pipeline
     *
     * @return bundle content for a whole directory of supporting items
     * @throws IOException
     */
    public Optional<BundleProcessingContent> loadProcessingContent() throws IOException {
        // A missing directory yields an empty Optional. An existing directory with no usable files
        // yields an Optional holding a bundle whose sets are all empty.
        if (Files.notExists(configPath)) {
            // config path does not exist
            return Optional.empty();
        }

        // Each map is keyed by entity id across all files, so an id seen in an earlier file marks
        // a later one with the same id as a duplicate.
        final Map<String, PipelineDao> pipelines = new HashMap<>();
        final Map<String, RuleDao> rules = new HashMap<>();
        final Map<String, LookupTableDto> lookupTables = new HashMap<>();
        final Map<String, CacheDto> lookupCaches = new HashMap<>();
        final Map<String, DataAdapterDto> lookupDataAdapters = new HashMap<>();
        final Map<String, BundleProcessingContent.PipelineGroup> pipelineGroups = new HashMap<>();

        // Traverse a directory tree and insert individual elements into their buckets
        Files.walkFileTree(configPath.toRealPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                try {
                    if (!DevelopmentConfigDirectoryLoader.isFileValid(file)) {
                        return FileVisitResult.CONTINUE;
                    }

                    LOG.debug("Loading config from <{}>", file);
                    final BundleProcessingContent dto = parser.parse(file.toFile());

                    for (PipelineDao pipeline : dto.pipelines()) {
                        // When a duplicate is found, the first file visited keeps the id, and
                        // which file comes first follows the walk order. Entities of the failing
                        // file merged before the throw stay in the maps.
                        if (pipelines.containsKey(pipeline.id())) {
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

                    for (BundleProcessingContent.PipelineGroup pipelineGroup : dto.pipelineGroups()) {
                        if (pipelineGroups.containsKey(pipelineGroup.id())) {
                            throw new IllegalArgumentException("Duplicate pipeline group ID <" + pipelineGroup.id() + ">");
                        }
                        pipelineGroups.put(pipelineGroup.id(), pipelineGroup);
                    }

                    return FileVisitResult.CONTINUE;
                } catch (Exception e) {
                    LOG.error("Failed to read file [{}]. Skipping.", file.getFileName(), e);
                    return FileVisitResult.CONTINUE;
                }
            }
        });

        // Aggregate the findings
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
     * Accepts a file only by its name's suffix, case-sensitively. For example, rules.toml and
     * p.tml pass, notes.txt and RULES.TOML are skipped, and bundle.toml is rejected below.
     */
    public static boolean isFileValid(Path file) {
        final String fileName = file.getFileName().toString();
        if (!fileName.endsWith(DevelopmentConfigDirectoryLoader.EXTENSION_TML) && !fileName.endsWith(DevelopmentConfigDirectoryLoader.EXTENSION_TOML)) {
            LOG.debug("Skipping <{}>. Only [{}] and [{}] files are supported.", file, DevelopmentConfigDirectoryLoader.EXTENSION_TML, DevelopmentConfigDirectoryLoader.EXTENSION_TOML);
            return false;
        }

        // This is an exact name match, so my-bundle.toml is still loaded and only a file named
        // exactly bundle.toml is skipped.
        if (fileName.equals(DevelopmentConfigDirectoryLoader.BUNDLE_TOML)) {
            // skip bundle metadata files since we do not need them when loading directly from the TOML files
            LOG.debug("Skipping bundle.toml file.");
            return false;
        }
        return true;
    }

    /**
     * Retrieves a list of all the CSV files in a directory
     *
     * @return a list of CSV files
     * @throws IOException
     */
    public Set<Path> listCsvFiles() throws IOException {
        // There is no existence check here, unlike loadProcessingContent, so a missing directory
        // surfaces as the IOException from toRealPath. The returned paths lie under the real root
        // and include subdirectories.
        final Set<Path> csvFiles = new HashSet<>();

        Files.walkFileTree(configPath.toRealPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                final String fileName = file.getFileName().toString();
                if (fileName.endsWith(DevelopmentConfigDirectoryLoader.EXTENSION_CSV)) {
                    csvFiles.add(file);
                    return FileVisitResult.CONTINUE;
                }

                return FileVisitResult.CONTINUE;
            }
        });

        return csvFiles;
    }

    /**
     * Checks whether a given file exists within an ElasticSearch directory. ElasticSearch files will be in a directory
     * according to their ElasticSearch version. For example:
     * elasticsearch/
     * ↳ v7/
     * ↳my-file.csv
     *
     * @param searchVersion - search version of the seed cluster
     * @param fileName      - CSV file name
     * @return whether the file we are looking for exists
     */
    public boolean elasticSearchFileExists(SearchVersion searchVersion, String fileName) throws BundleContentException {
        // For Elasticsearch the folder comes from the major version, so 7.10.2 looks in
        // elasticsearch/v7/ and 8.x looks in elasticsearch/v8/. OpenSearch of any version is
        // mapped to elasticsearch/v7/, and any other distribution throws.
        if (searchVersion.isElasticsearch()) {
            return Files.exists(configPath.resolve("elasticsearch").resolve("v" + searchVersion.version().majorVersion()).resolve(fileName));
        } else if (searchVersion.isOpenSearch()) {
            return Files.exists(configPath.resolve("elasticsearch").resolve("v7").resolve(fileName));
        } else {
            throw new BundleContentException(StringUtils.f("Unsupported search version: %s", searchVersion));
        }
    }

    /**
     * Checks only the top level of the config directory, so a file sitting in a subfolder reports
     * false even though listCsvFiles would find it.
     */
    public boolean lookupFileExists(String fileName) {
        return Files.exists(configPath.resolve(fileName));
    }
}
