/*
 * Gives read access to a bundle held as an in-memory ZIP byte array, locating entries by exact
 * name and handing each one's stream to a reader or a parser. Every lookup opens a fresh
 * ZipInputStream over the same bytes and scans entries in order until the first name match, so
 * entries are read on demand rather than unpacked up front. Metadata and processing content are
 * parsed at most once per successful read through memoized suppliers. Index template and update
 * files are picked by search engine type and major version, and existence checks reuse the same
 * scan, turning any failure into false.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.google.common.base.Suppliers;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Provides access to the content of a production bundle.
 * <p>
 * The content of production bundles is stored in a ZIP file that contains, among others:
 * </p>
 * <pre>
 * bundle.toml     -- contains bundle metadata
 * processing-content.toml  -- contains processing content
 * </pre>
 */
public class ProductionBundleContent implements BundleContent {

    private final static Logger LOG = LoggerFactory.getLogger(ProductionBundleContent.class);

    private final String PROCESSING_CONTENT_FILE = "processing-content.toml";

    private final byte[] bundleZip;

    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    /**
     * Guava's memoize caches only a returned value: if the read throws, nothing is stored and the
     * next call parses the ZIP again.
     */
    private Supplier<BundleMetadata> cachedBundleMetadata = Suppliers.memoize(this::readMetadataFromSource);
    private Supplier<BundleProcessingContent> cachedBundleProcessingContent = Suppliers.memoize(this::readProcessingContentFromSource);

    public ProductionBundleContent(byte[] bundleZip,
                                   BundleMetadataReader bundleMetadataReader,
                                   BundleProcessingContentReader bundleProcessingContentReader) {
        this.bundleZip = bundleZip;
        this.bundleMetadataReader = bundleMetadataReader;
        this.bundleProcessingContentReader = bundleProcessingContentReader;
    }

    @Override
    public BundleMetadata readMetadata() throws BundleContentException {
        return cachedBundleMetadata.get();
    }

    /**
     * Any failure, including the missing-entry BundleContentException from findAndRead, is wrapped
     * in one with a message naming bundle.toml.
     */
    private BundleMetadata readMetadataFromSource() {
        try {
            return findAndRead(bundleZip, "bundle.toml", bundleMetadataReader::parse);
        } catch (Exception e) {
            throw new BundleContentException(f("Failed to read bundle metadata '%s' file", "bundle.toml"), e);
        }
    }

    /**
     * The name match is exact and case-sensitive against the stored entry name, so "bundle.toml"
     * won't match "./bundle.toml" or a nested "x/bundle.toml". The reader gets the stream
     * positioned at the matching entry's data, and that stream is closed as soon as the reader
     * returns, so the reader must consume everything it needs before returning. An unchecked
     * exception from the reader passes through unchanged.
     */
    private <R> R findAndRead(byte[] sourceZipFile,
                              String targetFileName,
                              Function<InputStream, R> fileReader) throws IOException {
        final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(sourceZipFile));
        try (zis) {
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                // take the first match
                if (zipEntry.getName().contentEquals(targetFileName)) {
                    return fileReader.apply(zis);
                }
            }
        }

        // Reached only after every entry has been scanned without a match, including when the byte
        // array holds no entries.
        throw new BundleContentException(f("No entry '%s' found in the bundle ZIP file!", targetFileName));
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleContentException {
        return cachedBundleProcessingContent.get();
    }

    /**
     * Only IOException is wrapped here, so a missing entry surfaces as the BundleContentException
     * thrown by findAndRead, with its own message.
     */
    private BundleProcessingContent readProcessingContentFromSource() {
        try {
            return findAndRead(bundleZip, PROCESSING_CONTENT_FILE, bundleProcessingContentReader::parse);
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to read bundle processing content '%s' file", PROCESSING_CONTENT_FILE), e);
        }
    }

    /**
     * Collects every entry whose name ends in ".csv" at any depth, keeping the full entry path as
     * the file name. A failure part-way through is logged, not thrown, and the files gathered so
     * far are still returned.
     */
    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        HashSet<BundleFile> csvFiles = new HashSet<>();
        try {
            final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bundleZip));
            try (zis) {
                for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                    if (zipEntry.getName().endsWith(".csv")) {
                        LOG.debug("Extracting contents of file [{}].", zipEntry.getName());
                        final ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Copies only the current entry, because ZipInputStream reports end of
                        // stream at the end of each entry.
                        ByteStreams.copy(zis, os);

                        final byte[] bytes = os.toByteArray();
                        final BundleFile file = BundleFile.builder().fileName(zipEntry.getName()).data(bytes).build();
                        csvFiles.add(file);
                        LOG.debug("File [{}] extracted successfully.", zipEntry.getName());
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to extract CSV files from Illuminate bundle.", e);
        }
        return csvFiles;
    }


    @Override
    public BundleFile readIndexTemplate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(searchVersion, fileName);
    }

    /**
     * The path is built from the engine and major version; for example, Elasticsearch 7 with
     * "template.json" gives "elasticsearch/v7/template.json". The returned BundleFile carries the
     * bare fileName, not that path.
     */
    private BundleFile readElasticsearchFile(SearchVersion searchVersion, String fileName) throws BundleContentException {
        final int majorVersion = searchVersion.version().getMajorVersion();
        String filePath;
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
                    return BundleFile.builder().fileName(fileName).data(bundleFileContent).build();
                } catch (IOException ioException) {
                    // Thrown from inside the lambda, so it passes out of findAndRead unwrapped
                    // rather than through the catch below.
                    throw new BundleContentException(f("Failed to load production %s file", filePath), ioException);
                }
            });
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to load production %s file", filePath), e);
        }
    }

    private String elasticsearchFilePath(int elasticSearchVersion, String fileName) {
        return f("elasticsearch/v%s/%s", elasticSearchVersion, fileName);
    }

    /**
     * The version argument is ignored: every OpenSearch release resolves to the v7 Elasticsearch
     * directory.
     */
    private String openSearchFilePath(int openSearchVersion, String fileName) {
        return f("elasticsearch/v%s/%s", 7, fileName);
    }

    @Override
    public BundleFile readIndexUpdate(SearchVersion searchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(searchVersion, fileName);
    }

    @Override
    public boolean indexTemplateFileExists(SearchVersion searchVersion, String fileName) throws BundleContentException {
        final int majorVersion = searchVersion.version().getMajorVersion();
        if (searchVersion.isElasticsearch()) {
            return elasticsearchFileExists(majorVersion, fileName);
        } else if (searchVersion.isOpenSearch()) {
            return openSearchFileExists(majorVersion, fileName);
        } else {
            throw new BundleContentException(f("Unsupported search version: %s", searchVersion));
        }

    }

    /**
     * Uses the same path rules as readElasticsearchFile, so OpenSearch existence checks also look
     * under v7.
     */
    private boolean openSearchFileExists(int openSearchVersion, String fileName) {
        return fileExists(openSearchFilePath(openSearchVersion, fileName));
    }

    private boolean elasticsearchFileExists(int elasticSearchVersion, String fileName) {
        return fileExists(elasticsearchFilePath(elasticSearchVersion, fileName));
    }

    /**
     * An entry counts as present when its stream reports available bytes. A missing entry, a read
     * error or an unreadable ZIP all give false instead of an exception.
     */
    private boolean fileExists(String filePath) {
        try {
            return findAndRead(bundleZip, filePath, fileStream -> {
                try {
                    return fileStream.available() > 0;
                } catch (IOException ioException) {
                    return false;
                }
            });
        } catch (IOException | BundleContentException e) {
            return false;
        }
    }

    /**
     * Index updates share the template path layout, so both existence checks resolve to the same
     * entry.
     */
    @Override
    public boolean indexUpdateFileExists(SearchVersion elasticSearchVersion, String fileName) {
        return indexTemplateFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String filePath) {
        // The argument is compared with the full entry name, so it must include any directory
        // prefix in the ZIP.
        return fileExists(filePath);
    }

}
