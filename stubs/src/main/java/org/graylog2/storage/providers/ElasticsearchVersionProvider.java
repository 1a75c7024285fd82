// Stand-in for the host server's search version provider: the server that loads the plug-ins is not part of this project.
package org.graylog2.storage.providers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;
import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;

/** The version of the search server the host is connected to. */
@Singleton
public class ElasticsearchVersionProvider implements Provider<SearchVersion> {
    private final SearchVersion version;

    @Inject
    public ElasticsearchVersionProvider(@DetectedSearchVersion SearchVersion version) {
        this.version = version;
    }

    @Override
    public SearchVersion get() {
        return version;
    }
}
