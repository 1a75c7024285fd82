/*
 * Lets callers refresh or delete catalog data either for one Iceberg table or for a set of
 * archiving configuration IDs. `NO_OP` implements all four operations as empty methods.
 */
package org.zennoren.plugins.datalake;

import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;

public interface DataLakeCatalogRefresher {
    /**
     * Every call is accepted and silently does nothing, so this instance works as a do-nothing
     * default.
     */
    DataLakeCatalogRefresher NO_OP = new DataLakeCatalogRefresher() {
        @Override
        public void refreshTable(TableIdentifier tableIdentifier) {

        }

        @Override
        public void deleteTable(TableIdentifier tableIdentifier) {

        }

        @Override
        public void refreshConfigs(Set<String> configIds) {

        }

        @Override
        public void deleteConfigs(Set<String> configIds) {

        }
    };

    void refreshTable(final TableIdentifier tableIdentifier);

    void deleteTable(final TableIdentifier tableIdentifier);

    void refreshConfigs(Set<String> configIds);

    void deleteConfigs(Set<String> configIds);
}
