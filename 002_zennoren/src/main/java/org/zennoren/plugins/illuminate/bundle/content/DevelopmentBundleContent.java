/*
 * Serves bundle content in development mode from an unpacked configuration directory instead of an
 * archive. Metadata comes from BundleMetadataReader once the directory passes validation, and
 * DevelopmentConfigDirectoryLoader supplies the processing content, the CSV listings and the
 * existence checks. CSV lookup files are read from disk on every call, and read failures are
 * logged and skipped instead of thrown. Index template, index update and content pack reads return
 * null here, while the matching existence checks still consult the loader.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelopmentBundleContent implements BundleContent {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentBundleContent.class);

    /**
     * Shared by both failure paths of readProcessingContent: the loader finding nothing and the
     * loader throwing.
     */
    public static final String PROCESSING_ERROR = "Failed to load processing content.";

    private final DevelopmentConfigDirectoryLoader devConfigLoader;
    private final BundleMetadataReader bundleMetadataReader;
    /**
     * Root of the development config directory, and also the prefix stripped from incoming paths
     * in readCSVLookupTableFile.
     */
    private final Path csvDirectory;

    @Inject
    public DevelopmentBundleContent(final DevelopmentConfigDirectoryLoader devConfigLoader, final BundleMetadataReader bundleMetadataReader, @Named("illuminate_config_directory") Path csvDirectory) {
        this.devConfigLoader = devConfigLoader;
        this.bundleMetadataReader = bundleMetadataReader;
        this.csvDirectory = csvDirectory;
    }

    @Override
    public BundleMetadata readMetadata() throws BundleOperationException {
        // The config directory is validated before the metadata is read.
        IlluminateConfigDirectoryValidator.validateConfigDirectory(csvDirectory);

        try {
            return bundleMetadataReader.loadDevelopmentBundle();
        } catch (FileNotFoundException e) {
            throw new BundleOperationException("Failed to load development bundle.toml file.", e);
        }
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleOperationException {
        try {
            LOG.debug("Reading processing content.");
            return devConfigLoader.loadProcessingContent()
                    .orElseThrow(() -> new BundleOperationException(PROCESSING_ERROR));
        } catch (IOException e) {
            throw new BundleOperationException(PROCESSING_ERROR, e);
        }
    }

    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        // A listing failure yields an empty set, so the method then returns an empty set instead
        // of failing.
        final Set<Path> csvPaths = getCsvFilePaths();

        final HashSet<BundleFile> bundleFiles = new HashSet<>();
        for (Path csvPath : csvPaths) {
            try {
                final byte[] data = Files.readAllBytes(csvPath);
                bundleFiles.add(BundleFile.builder()
                        .fileName(csvPath.toString())
                        .data(data)
                        .build());
            } catch (IOException e) {
                // Only the unreadable file is dropped, and the others are still returned.
                LOG.error("Failed to read CSV file bytes.", e);
            }
        }
        return bundleFiles;
    }

    @Override
    public Optional<BundleFile> readCSVLookupTableFile(String filePath) {
        // in development mode, we need to strip the config directory from the file path.
        final String bundlePath = filePath.replace(csvDirectory.toAbsolutePath().toString(), "");
        final Set<Path> csvPaths = getCsvFilePaths();
        // Path.endsWith compares whole name elements, so 'lookup/a.csv' matches '.../lookup/a.csv'
        // but not '.../lookup/xa.csv'. With several matches, the order of the set decides which
        // one wins.
        final Optional<Path> optFilePath = csvPaths.stream().filter(path -> path.endsWith(bundlePath)).findFirst();
        if (optFilePath.isPresent()) {
            Path path = optFilePath.get();
            try {
                final byte[] data = Files.readAllBytes(path);
                return Optional.of(BundleFile.builder()
                        .fileName(path.toString())
                        .data(data)
                        .build());
            } catch (IOException e) {
                // A read failure is logged and reported as an empty result, the same as no match.
                LOG.error("Failed to read bytes for CSV file {}", path, e);
            }
        }
        return Optional.empty();
    }

    @Override
    public BundleFile readIndexTemplate(SearchVersion elasticSearchVersion, String fileName) {
        return null;
    }

    @Override
    public BundleFile readIndexUpdate(SearchVersion elasticSearchVersion, String fileName) {
        return null;
    }

    @Override
    public Set<BundleFile> readContentPackFiles(Set<String> fileNames) {
        return null;
    }

    @Override
    public boolean indexTemplateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        // Template and update checks use the same loader lookup, so both give the same answer for
        // a given version and name.
        return devConfigLoader.elasticSearchFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean indexUpdateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        return devConfigLoader.elasticSearchFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String fileName) {
        return devConfigLoader.lookupFileExists(fileName);
    }

    /**
     * Collects the loader's listing into a set, which drops duplicates, and turns a listing
     * IOException into a logged, empty result.
     */
    private Set<Path> getCsvFilePaths() {
        final Set<Path> csvPaths = new HashSet<>();
        try {
            csvPaths.addAll(devConfigLoader.listCsvFiles());
        } catch (IOException e) {
            LOG.error("Failed to list CSV files.", e);
        }
        return csvPaths;
    }
}
