/*
 * Serves a bundle's content from a development directory rather than from an archive. Processing
 * content, CSV listing and existence checks go to a DevelopmentConfigDirectoryLoader, and metadata
 * comes from a BundleMetadataReader. Failures to load metadata or processing content are raised as
 * BundleOperationException. Failures while listing or reading CSV files are logged, and the
 * affected files are left out. The class holds only its two final collaborators, so the CSV
 * methods list the directory again on every call.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the contents of a bundle that are meant for development.  I.e. if
 *  we are running a bundle as is from a directory.
 */
public class DevelopmentBundleContent implements BundleContent {

    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentBundleContent.class);

    /**
     * Both failure paths in readProcessingContent use this message: an empty Optional and an
     * IOException. Only the IOException path attaches a cause.
     */
    public static final String PROCESSING_ERROR = "Failed to load processing content.";
    private final DevelopmentConfigDirectoryLoader devConfigLoader;
    private final BundleMetadataReader bundleMetadataReader;

    @Inject
    public DevelopmentBundleContent(DevelopmentConfigDirectoryLoader devConfigLoader, BundleMetadataReader bundleMetadataReader) {
        this.devConfigLoader = devConfigLoader;
        this.bundleMetadataReader = bundleMetadataReader;
    }

    @Override
    public BundleMetadata readMetadata() throws BundleOperationException {
        try {
            // A FileNotFoundException from the reader is rethrown as BundleOperationException,
            // with the original exception kept as the cause.
            return bundleMetadataReader.loadDevelopmentBundle();
        } catch (FileNotFoundException e) {
            throw new BundleOperationException("Failed to load development bundle.toml file.", e);
        }
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleOperationException {
        try {
            LOG.debug("Reading processing content.");
            // orElseThrow turns an empty result from the loader into the same failure as a read
            // error.
            return devConfigLoader.loadProcessingContent().orElseThrow(() -> new BundleOperationException(PROCESSING_ERROR));
        } catch (IOException e) {
            throw new BundleOperationException(PROCESSING_ERROR, e);
        }
    }

    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        // If listing fails, this set is empty, so the method returns an empty set instead of
        // throwing.
        Set<Path> csvPaths = getCsvFilePaths();
        HashSet<BundleFile> bundleFiles = new HashSet<>();
        for (Path csvPath : csvPaths) {
            try {
                // An unreadable file is logged and skipped, so the result can hold fewer entries
                // than were listed. The fileName is the full path string.
                byte[] data = Files.readAllBytes(csvPath);
                bundleFiles.add(BundleFile
                        .builder()
                        .fileName(csvPath.toString())
                        .data(data)
                        .build());
            } catch (IOException e) {
                LOG.error("Failed to read CSV file bytes.", e);
            }
        }
        return bundleFiles;
    }

    @Override
    public Optional<BundleFile> readCSVLookupTableFile(String fileName) {
        Set<Path> csvPaths = getCsvFilePaths();
        Optional<Path> optFilePath = csvPaths
                .stream()
                .filter(path -> fileName.equals(path.getFileName().toString()))
                .findFirst();
        if (optFilePath.isPresent()) {
            Path filePath = optFilePath.get();
            try {
                byte[] data = Files.readAllBytes(filePath);
                // The returned fileName is the full path, not the bare name the caller searched
                // with.
                return Optional.of(BundleFile
                        .builder()
                        .fileName(filePath.toString())
                        .data(data)
                        .build());
            } catch (IOException e) {
                LOG.error("Failed to read bytes for CSV file {}", fileName, e);
            }
        }
        // Reached both when no path matched and when reading the matched file failed.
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
        return devConfigLoader.elasticSearchFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean indexUpdateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        // Uses the same loader check as indexTemplateFileExists, so a template and an update with
        // equal arguments are reported alike.
        return devConfigLoader.elasticSearchFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String fileName) {
        return devConfigLoader.lookupFileExists(fileName);
    }

    /**
     * Returns a new mutable set each call. A listing IOException is logged and swallowed, so
     * callers see an empty set.
     */
    private Set<Path> getCsvFilePaths() {
        Set<Path> csvPaths = new HashSet<>();
        try {
            csvPaths.addAll(devConfigLoader.listCsvFiles());
        } catch (IOException e) {
            LOG.error("Failed to list CSV files.", e);
        }
        return csvPaths;
    }
}
