/*
 * Wraps the schema service registered under the Athena name constant in the shared caching layer,
 * which also receives the external data lake database service; only the constructor is defined
 * here.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabaseService;
import org.zennoren.plugins.datalake.externaldatalake.common.schema.CachedSchemaService;

public class CachedAthenaSqlSchemaService extends CachedSchemaService {
    @Inject
    public CachedAthenaSqlSchemaService(@Named(AthenaSqlSchemaService.ATHENA_SCHEMA_SERVICE) SchemaService wrappedSchemaService, ExternalDataLakeDatabaseService externalDataLakeDatabaseService) {
        super(wrappedSchemaService, externalDataLakeDatabaseService);
    }
}
