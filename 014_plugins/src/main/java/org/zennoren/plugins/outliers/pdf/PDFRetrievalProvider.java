/*
 * Delegates the choice to VersionAwareProvider, passing the injected detected search version and
 * the map of per-version PDFRetrieval providers; PDFStrategyModule binds PDFRetrieval to this
 * class.
 */
package org.zennoren.plugins.outliers.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

/**
 * Picks the PDFRetrieval bound for the detected search server version.
 */
public class PDFRetrievalProvider extends VersionAwareProvider<PDFRetrieval> {
    @Inject
    public PDFRetrievalProvider(@DetectedSearchVersion SearchVersion searchVersion,
                                Map<SearchVersion, Provider<PDFRetrieval>> pluginBindings) {
        super(searchVersion, pluginBindings);
    }
}
