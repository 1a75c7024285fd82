package org.zennoren.plugins.datatiering.binding;

import jakarta.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;

import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;

/**
 * This provider selects among multiple available bindings of {@link SnapshotsAdapter} for the detected
 * search version - selecting the highest bound version of the same distribution that is not newer than the
 * detected one.
 */
public class SnapshotsAdapterProvider implements Provider<SnapshotsAdapter> {

    private final Provider<SnapshotsAdapter> resolvedProvider;

    @Inject
    public SnapshotsAdapterProvider(@DetectedSearchVersion SearchVersion detectedVersion,
                                    Map<SearchVersion, Provider<SnapshotsAdapter>> pluginBindings) {
        // Resolved once at construction. Example: detected OpenSearch 2.5 with bindings for
        // OpenSearch 2.0, 2.4 and 2.6 gives 2.4. That is the newest binding of the same
        // distribution not above the detected version.
        this.resolvedProvider = pluginBindings.entrySet().stream()
                .filter(e -> detectedVersion.distribution().equals(e.getKey().distribution()) &&
                        detectedVersion.version().greaterThanOrEqualTo(e.getKey().version()))
                .sorted((a, b) -> b.getKey().version().compareTo(a.getKey().version()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(() -> new SnapshotsUnsupportedAdapter(detectedVersion));
    }

    @Override
    public SnapshotsAdapter get() {
        return resolvedProvider.get();
    }
}
