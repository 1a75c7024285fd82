/*
 * Serves a bundle's content from a ZIP archive held as a byte array. Each read opens a new
 * ZipInputStream over the array and walks the entries in order. findAndRead stops at the first
 * entry whose name equals a target path and passes the positioned stream to a parser. readFiles
 * gathers every entry accepted by a predicate. Metadata and processing content are parsed on first
 * request and then memoized, while other reads scan the archive again each time. Index files are
 * located by search flavour and major version.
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

/**
 * This class is a container for a bundle's contents. I.e. the files that make up the bundle.
 */
public class ProductionBundleContent implements BundleContent {

    private static final Logger LOG = LoggerFactory.getLogger(ProductionBundleContent.class);
    /**
     * Matched exactly against entry names, so the file must sit at the archive root.
     */
    private final String PROCESSING_CONTENT_FILE = "processing-content.toml";

    /**
     * Every read method scans this array from its first entry.
     */
    private final byte[] bundleZip;

    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    /**
     * Guava's memoize runs the reader on the first get and returns the same object afterwards. A
     * reader that throws stores no value, so the next get tries again.
     */
    private Supplier<BundleMetadata> cachedBundleMetadata = Suppliers.memoize(this::readMetadataFromSource);
    private Supplier<BundleProcessingContent> cachedBundleProcessingContent = Suppliers.memoize(this::readProcessingContentFromSource);

    public ProductionBundleContent(byte[] bundleZip, BundleMetadataReader bundleMetadataReader, BundleProcessingContentReader bundleProcessingContentReader) {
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
            // Catching Exception means a missing entry or a runtime failure in the parser is also
            // rewrapped with this message.
            return findAndRead(bundleZip, "bundle.toml", bundleMetadataReader::parse);
        } catch (Exception e) {
            throw new BundleContentException(f("Failed to read bundle metadata '%s' file", "bundle.toml"), e);
        }
    }

    /**
     * Finds an entry in the provided zip array.
     *
     * @param sourceZipFile - The bundle zip file.
     * @param targetFileName - The file name we want to find.
     * @param fileReader - The lambda that will be invoked when we find the file that we want.
     *
     * @return - Returns the result of the given lambda. I.e. the bundle metadata or processing content.
     */
    private <R> R findAndRead(byte[] sourceZipFile, String targetFileName, Function<InputStream, R> fileReader) throws IOException {
        try (final ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(sourceZipFile))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // The match is exact and the first one wins. The stream is now at the start of
                // this entry's data, and reads end at the entry's end.
                if (entry.getName().contentEquals(targetFileName)) {
                    // The result is returned before try-with-resources closes the stream, so the
                    // reader must take everything it needs before it returns.
                    return fileReader.apply(zipInputStream);
                }
            }
        }
        // BundleContentException is unchecked. Callers that catch only IOException let this one
        // pass through unchanged; fileExists catches it too and reports false.
        throw new BundleContentException(f("No entry '%s' found in the bundle ZIP file!", targetFileName));
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleContentException {
        return cachedBundleProcessingContent.get();
    }

    private BundleProcessingContent readProcessingContentFromSource() {
        try {
            // Only IOException is rewrapped here. A missing entry or a parser runtime exception
            // propagates unchanged, unlike in readMetadataFromSource.
            return findAndRead(bundleZip, PROCESSING_CONTENT_FILE, bundleProcessingContentReader::parse);
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to read bundle processing content '%s' file", PROCESSING_CONTENT_FILE), e);
        }
    }

    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        // Accepts any entry ending in ".csv", at any folder depth.
        return readFiles(entry -> entry.getName().endsWith(".csv"));
    }

    @Override
    public Optional<BundleFile> readCSVLookupTableFile(String fileName) {
        // This is a suffix match, so "hosts.csv" also accepts "lookups/my-hosts.csv". All matches
        // are read in full before one is picked. Because they sit in a HashSet, which one is
        // picked is arbitrary when there are several.
        return readFiles(entry -> entry.getName().endsWith(fileName)).stream().findFirst();
    }

    @Override
    public BundleFile readIndexTemplate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(searchVersion, fileName);
    }

    private BundleFile readElasticsearchFile(SearchVersion searchVersion, String fileName) throws BundleContentException {
        // Only the major version is used. For example, Elasticsearch 7.10 with "t.json" resolves
        // to "elasticsearch/v7/t.json".
        final int majorVersion = searchVersion.version().getMajorVersion();

        final String filePath;
        if (searchVersion.isElasticsearch()) {
            filePath = elasticsearchFilePath(majorVersion, fileName);
        } else if (searchVersion.isOpenSearch()) {
            filePath = openSearchFilePath(majorVersion, fileName);
        } else {
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }
        try {
            // The lambda cannot throw IOException, so it wraps it in the unchecked
            // BundleContentException. The built file carries the bare fileName, not the entry
            // path.
            return findAndRead(bundleZip, filePath, fileStream -> {
                try {
                    byte[] bundleFileContent = IOUtils.toByteArray(fileStream);
                    return BundleFile.builder().fileName(fileName).data(bundleFileContent).build();
                } catch (IOException e) {
                    throw new BundleContentException(f("Failed to load production %s file", filePath), e);
                }
            });
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to load production %s file", filePath), e);
        }
    }

    private String elasticsearchFilePath(int elasticSearchVersion, String fileName) {
        return f("elasticsearch/v%s/%s", elasticSearchVersion, fileName);
    }

    // OpenSearch files are always loaded from the v7 Elasticsearch folder
    private String openSearchFilePath(int openSearchVersion, String fileName) {
        // The path is always "elasticsearch/v7/<fileName>", whatever the OpenSearch version.
        return f("elasticsearch/v%s/%s", 7, fileName);
    }

    @Override
    public BundleFile readIndexUpdate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        // Shares the path rules with readIndexTemplate, so an update and a template with the same
        // name resolve to the same entry.
        return readElasticsearchFile(searchVersion, fileName);
    }


    @Override
    public Set<BundleFile> readContentPackFiles(Set<String> fileNames) {
        // Requires exact full entry names, unlike the suffix match used for CSVs. Requested names
        // absent from the archive are simply missing from the result.
        return readFiles(entry -> fileNames.contains(entry.getName()));
    }

    @Override
    public boolean indexTemplateFileExists(SearchVersion searchVersion, String fileName) throws BundleContentException {

        // Dispatches the same way as readElasticsearchFile. An unsupported flavour throws instead
        // of returning false.
        final int majorVersion = searchVersion.version().getMajorVersion();

        if (searchVersion.isElasticsearch()) {
            return elasticsearchFileExists(majorVersion, fileName);
        } else if (searchVersion.isOpenSearch()) {
            return openSearchFileExists(majorVersion, fileName);
        } else {
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }
    }

    private boolean openSearchFileExists(int openSearchVersion, String fileName) {
        return fileExists(openSearchFilePath(openSearchVersion, fileName));
    }

    private boolean elasticsearchFileExists(int elasticSearchVersion, String fileName) {
        return fileExists(elasticsearchFilePath(elasticSearchVersion, fileName));
    }

    private boolean fileExists(String filePath) {
        try {
            return findAndRead(bundleZip, filePath, (InputStream fileStream) -> {
                try {
                    // Presence depends on available() of the ZipInputStream sitting at the matched
                    // entry.
                    return fileStream.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException | BundleContentException e) {
            // Both a missing entry and a read error are reported as false.
            return false;
        }
    }

    private Set<BundleFile> readFiles(Predicate<ZipEntry> filter) {

        final Set<BundleFile> files = new HashSet<>();
        // Each accepted entry is copied fully into memory. Entries the filter rejects are skipped
        // by the next getNextEntry call.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(this.bundleZip))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                LOG.debug("Checking for file [{}]", entry.getName());
                if (filter.test(entry)) {
                    LOG.debug("Extracting contents of file [{}].", entry.getName());
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The copy stops at the end of the current entry, because the ZipInputStream
                    // reports end of stream there.
                    ByteStreams.copy(zipInputStream, os);
                    final byte[] bytes = os.toByteArray();
                    BundleFile file = BundleFile
                            .builder()
                            .fileName(entry.getName())
                            .data(bytes)
                            .build();
                    files.add(file);
                    LOG.debug("File [{}] extracted successfully.", entry.getName());
                }
            }
            return files;
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to extract files from bundle"), e);
        }
    }

    @Override
    public boolean indexUpdateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        // Delegates to indexTemplateFileExists, so it uses the same paths and also throws for
        // unsupported flavours.
        return indexTemplateFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String filePath) {
        // Needs the exact entry path. A bare name finds only a root-level entry, unlike the suffix
        // match in readCSVLookupTableFile.
        return fileExists(filePath);
    }
}
