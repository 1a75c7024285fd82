// Stand-in for the host server's search-version-aware bindings: the server that loads the plug-ins is not part of this project.
package org.graylog2.storage;

import jakarta.inject.Provider;

import java.util.Map;

/**
 * Supplies the implementation bound for the search server version in use: the one bound for that
 * exact version, else the one bound for the same distribution and major version.
 */
public abstract class VersionAwareProvider<T> implements Provider<T>, javax.inject.Provider<T> {
    private final SearchVersion searchVersion;
    private final Map<SearchVersion, Provider<T>> pluginBindings;

    protected VersionAwareProvider(SearchVersion searchVersion, Map<SearchVersion, Provider<T>> pluginBindings) {
        this.searchVersion = searchVersion;
        this.pluginBindings = pluginBindings;
    }

    @Override
    public T get() {
        final Provider<T> exact = pluginBindings.get(searchVersion);
        if (exact != null) {
            return exact.get();
        }
        return pluginBindings.entrySet().stream()
                .filter(e -> e.getKey().distribution() == searchVersion.distribution()
                        && e.getKey().version().getMajorVersion() == searchVersion.version().getMajorVersion())
                .findFirst()
                .map(e -> e.getValue().get())
                .orElseThrow(() -> new UnsupportedSearchException("No implementation for search server " + searchVersion));
    }

    /** No implementation is bound for the search server version in use. */
    public static class UnsupportedSearchException extends IllegalStateException {
        public UnsupportedSearchException(String message) {
            super(message);
        }
    }
}
