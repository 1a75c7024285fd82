/*
 * Serves bundle content from a ZIP archive held in memory as a byte array. Every lookup opens a
 * fresh ZipInputStream over the same bytes and scans the entries from the start, so calls are
 * independent and need no particular order. Metadata and processing content are parsed once
 * through memoized suppliers and reused afterwards, while CSV, content pack and index files are
 * extracted again on each call. Index template and update files live under an
 * elasticsearch/v<major>/ path, and OpenSearch is mapped onto the v7 directory.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.google.common.base.Suppliers;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class ProductionBundleContent implements BundleContent {
    private static final Logger LOG = LoggerFactory.getLogger(ProductionBundleContent.class);

    private final String PROCESSING_CONTENT_FILE = "processing-content.toml";

    /**
     * The whole archive, which this class only reads, so each scan works on its own stream over
     * it.
     */
    private final byte[] bundleZip;
    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    /**
     * Guava memoization parses bundle.toml on first use and returns the same object afterwards. If
     * parsing throws, nothing is cached and the next call tries again.
     */
    private final Supplier<BundleMetadata> cachedBundleMetadata = Suppliers.memoize(this::readMetadataFromSource);
    private final Supplier<BundleProcessingContent> cachedBundleProcessingContent = Suppliers.memoize(this::readProcessingContentFromSource);

    public ProductionBundleContent(final byte[] bundleZip, final BundleMetadataReader bundleMetadataReader, final BundleProcessingContentReader bundleProcessingContentReader) {
        this.bundleZip = bundleZip;
        this.bundleMetadataReader = bundleMetadataReader;
        this.bundleProcessingContentReader = bundleProcessingContentReader;
    }

    @Override
    public BundleMetadata readMetadata() throws BundleContentException {
        return cachedBundleMetadata.get();
    }

    private BundleMetadata readMetadataFromSource() {
        try {
            // A missing entry and a parse error both land in the catch below and get the metadata
            // message.
            return findAndRead(bundleZip, "bundle.toml", bundleMetadataReader::parse);
        } catch (Exception e) {
            throw new BundleContentException(f("Failed to read bundle metadata '%s' file", "bundle.toml"), e);
        }
    }

    /**
     * Returns the reader's result for the first entry whose name equals targetFileName exactly.
     * The reader gets the ZipInputStream positioned at that entry's data and must consume it
     * before returning, because the stream is closed as soon as the try block exits.
     */
    private <R> R findAndRead(byte[] sourceZipFile, String targetFileName, Function<InputStream, R> fileReader) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(sourceZipFile))) {
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                if (entry.getName().contentEquals(targetFileName)) {
                    return fileReader.apply(zipInputStream);
                }
            }
        }

        // Reached only after every entry was checked without an exact match.
        throw new BundleContentException(f("No entry '%s' found in the bundle ZIP file!", targetFileName));
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleContentException {
        return cachedBundleProcessingContent.get();
    }

    private BundleProcessingContent readProcessingContentFromSource() {
        try {
            // Unlike the metadata path, only IOException is rewrapped here, so a missing entry or
            // a parser exception propagates unchanged.
            return findAndRead(bundleZip, PROCESSING_CONTENT_FILE, bundleProcessingContentReader::parse);
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to read bundle processing content '%s' file", PROCESSING_CONTENT_FILE), e);
        }
    }

    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        // Matches .csv entries at any depth in the archive.
        return readFiles(entry -> entry.getName().endsWith(".csv"));
    }

    @Override
    public Optional<BundleFile> readCSVLookupTableFile(String filePath) {
        // A plain string suffix test on entry names, so the entry 'lookup/data.csv' matches a
        // filePath of either 'data.csv' or 'lookup/data.csv'. Every match is extracted before one
        // is taken from the unordered set.
        return readFiles(entry -> entry.getName().endsWith(filePath))
                .stream()
                .findFirst();
    }

    @Override
    public BundleFile readIndexTemplate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(searchVersion, fileName);
    }

    private BundleFile readElasticsearchFile(final SearchVersion searchVersion, final String fileName) throws BundleContentException {
        // Example: Elasticsearch 8.x with 'template.json' resolves to
        // 'elasticsearch/v8/template.json', while any OpenSearch version resolves to
        // 'elasticsearch/v7/template.json'.
        final long majorVersion = searchVersion.version().majorVersion();
        final String filePath;
        if (searchVersion.isElasticsearch()) {
            filePath = elasticsearchFilePath(majorVersion, fileName);
        } else if (searchVersion.isOpenSearch()) {
            filePath = openSearchFilePath(majorVersion, fileName);
        } else {
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }

        try {
            return findAndRead(bundleZip, filePath, fileStream -> {
                try {
                    final byte[] bundleFileContent = IOUtils.toByteArray(fileStream);
                    // The returned name is the bare fileName the caller passed, not the archive
                    // path.
                    return BundleFile.builder().fileName(fileName).data(bundleFileContent).build();
                } catch (IOException e) {
                    // A Function cannot throw a checked exception, so the inner IOException is
                    // rewrapped here.
                    throw new BundleContentException(f("Failed to load production %s file", filePath), e);
                }
            });
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to load production %s file", filePath), e);
        }
    }

    private String elasticsearchFilePath(final long elasticSearchVersion, final String fileName) {
        return f("elasticsearch/v%s/%s", elasticSearchVersion, fileName);
    }

    private String openSearchFilePath(final long openSearchVersion, final String fileName) {
        // OpenSearch always uses the Elasticsearch v7 files.
        return f("elasticsearch/v%s/%s", 7, fileName);
    }

    @Override
    public BundleFile readIndexUpdate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(searchVersion, fileName);
    }

    @Override
    public Set<BundleFile> readContentPackFiles(Set<String> fileNames) {
        // Only exact entry-name matches count, and requested names that are absent are simply
        // missing from the result.
        return readFiles(entry -> fileNames.contains(entry.getName()));
    }

    @Override
    public boolean indexTemplateFileExists(SearchVersion searchVersion, String fileName) throws BundleContentException {
        final long majorVersion = searchVersion.version().majorVersion();
        if (searchVersion.isElasticsearch()) {
            return elasticsearchFileExists(majorVersion, fileName);
        } else if (searchVersion.isOpenSearch()) {
            return openSearchFileExists(majorVersion, fileName);
        } else {
            // Unsupported distributions throw instead of reporting false.
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }
    }

    private boolean openSearchFileExists(final long openSearchVersion, final String fileName) {
        return fileExists(openSearchFilePath(openSearchVersion, fileName));
    }

    private boolean elasticsearchFileExists(final long elasticSearchVersion, final String fileName) {
        return fileExists(elasticsearchFilePath(elasticSearchVersion, fileName));
    }

    /**
     * Shared by the index and CSV existence checks, and it needs an exact entry-name match.
     */
    private boolean fileExists(final String filePath) {
        try {
            // I/O errors and a missing entry count as the file not existing.
            return findAndRead(bundleZip, filePath, fileStream -> {
                try {
                    // the entry only counts as existing if it still has data to read.
                    return fileStream.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException | BundleContentException e) {
            return false;
        }
    }

    /**
     * Scans the whole archive once and copies the full data of each entry the filter accepts.
     * ByteStreams.copy stops at the end of the current entry, so the next getNextEntry call moves
     * on to the following entry.
     */
    private Set<BundleFile> readFiles(final Predicate<ZipEntry> filter) {
        final Set<BundleFile> files = new HashSet<>();

        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bundleZip))) {
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                LOG.debug("Checking for file [{}]", entry.getName());
                if (filter.test(entry)) {
                    LOG.debug("Extracting contents of file [{}].", entry.getName());
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ByteStreams.copy(zipInputStream, os);
                    final byte[] bytes = os.toByteArray();

                    final BundleFile file = BundleFile.builder().fileName(entry.getName()).data(bytes).build();
                    files.add(file);
                    LOG.debug("File [{}] extracted successfully.", entry.getName());
                }
            }
        } catch (IOException e) {
            // Any read error aborts the whole scan, and files already extracted are discarded.
            throw new BundleContentException(f("Failed to extract files from bundle"), e);
        }

        return files;
    }

    @Override
    public boolean indexUpdateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        // Update checks follow the same path rules as template checks.
        return indexTemplateFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String filePath) {
        // The name must equal the archive entry exactly, unlike the suffix match in
        // readCSVLookupTableFile.
        return fileExists(filePath);
    }
}
