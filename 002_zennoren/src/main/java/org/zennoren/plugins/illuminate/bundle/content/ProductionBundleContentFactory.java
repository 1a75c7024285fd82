/*
 * Builds a ProductionBundleContent for each ZIP byte array and hands it the injected metadata and
 * processing-content readers, so callers only supply the archive.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;

public class ProductionBundleContentFactory {

    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    @Inject
    public ProductionBundleContentFactory(final BundleMetadataReader bundleMetadataReader, final BundleProcessingContentReader bundleProcessingContentReader) {
        this.bundleMetadataReader = bundleMetadataReader;
        this.bundleProcessingContentReader = bundleProcessingContentReader;
    }

    /**
     * Each call returns a new instance, so parse caches are not shared between bundles.
     */
    public ProductionBundleContent create(final byte[] bundleZip) {
        return new ProductionBundleContent(bundleZip, bundleMetadataReader, bundleProcessingContentReader);
    }
}
