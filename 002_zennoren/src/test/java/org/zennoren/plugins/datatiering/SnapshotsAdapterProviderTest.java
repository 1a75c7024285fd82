/*
 * Checks version matching in SnapshotsAdapterProvider against four bound adapters: three for
 * OpenSearch and one for Elasticsearch. Each provider returns a fixed instance, so an identity
 * check shows which binding was chosen. When no binding fits, the provider falls back to an
 * adapter that is never ready.
 */
package org.zennoren.plugins.datatiering;

import com.google.inject.Provider;

import java.util.Map;

import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datatiering.binding.SnapshotsAdapterProvider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The adapter for the detected search version: the newest bound one of the same distribution that is not newer. */
class SnapshotsAdapterProviderTest {
    private final SnapshotsAdapter os20 = new InMemorySnapshotsAdapter();
    private final SnapshotsAdapter os24 = new InMemorySnapshotsAdapter();
    private final SnapshotsAdapter os26 = new InMemorySnapshotsAdapter();
    private final SnapshotsAdapter es7 = new InMemorySnapshotsAdapter();
    private final Map<SearchVersion, Provider<SnapshotsAdapter>> bindings = Map.of(
            SearchVersion.opensearch(2, 0, 0), () -> os20,
            SearchVersion.opensearch(2, 4, 0), () -> os24,
            SearchVersion.opensearch(2, 6, 0), () -> os26,
            SearchVersion.elasticsearch(7, 0, 0), () -> es7);

    @Test
    void picksTheNewestBindingNotAboveTheDetectedVersion() {
        // 2.5.0 has no exact binding. 2.4.0 is the newest OpenSearch binding below it, ahead of
        // 2.0.0, while 2.6.0 lies above it.
        assertThat(new SnapshotsAdapterProvider(SearchVersion.opensearch(2, 5, 0), bindings).get()).isSameAs(os24);
        // An exact version match is chosen.
        assertThat(new SnapshotsAdapterProvider(SearchVersion.opensearch(2, 6, 0), bindings).get()).isSameAs(os26);
    }

    @Test
    void fallsBackToAnAdapterThatIsNeverReadyWhenNothingMatches() {
        // Elasticsearch 6.8.0 is below the only Elasticsearch binding, 7.0.0, and the OpenSearch
        // bindings belong to another distribution, so none of them fits.
        final SnapshotsAdapter adapter = new SnapshotsAdapterProvider(SearchVersion.elasticsearch(6, 8, 0), bindings).get();

        assertThat(adapter.checkReadiness().ready()).isFalse();
        assertThatThrownBy(adapter::getRepositories).isInstanceOf(UnsupportedOperationException.class);
    }
}
