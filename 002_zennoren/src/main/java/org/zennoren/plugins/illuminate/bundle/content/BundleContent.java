/*
 * Read access to one bundle's contents: metadata, processing content, CSV lookup tables, index
 * templates and updates, and content packs, with existence checks beside the reads.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.graylog2.storage.SearchVersion;

public interface BundleContent {
    BundleMetadata readMetadata() throws BundleOperationException;

    BundleProcessingContent readProcessingContent() throws BundleOperationException;

    Set<BundleFile> readCSVLookupTableFiles();

    /**
     * Returns the requested CSV table file if it exists.
     * @param fileName The name of the file to retrieve.
     */
    Optional<BundleFile> readCSVLookupTableFile(String fileName);

    /**
     * Templates and updates are looked up per SearchVersion, so the same name can resolve to
     * different files for different versions.
     */
    BundleFile readIndexTemplate(SearchVersion searchVersion, String templateName);

    BundleFile readIndexUpdate(SearchVersion searchVersion, String updateName);

    Set<BundleFile> readContentPackFiles(Set<String> contentPackIds);

    boolean csvLookupTableFileExists(String fileName);

    boolean indexTemplateFileExists(SearchVersion searchVersion, String templateName);

    boolean indexUpdateFileExists(SearchVersion searchVersion, String updateName);
}
