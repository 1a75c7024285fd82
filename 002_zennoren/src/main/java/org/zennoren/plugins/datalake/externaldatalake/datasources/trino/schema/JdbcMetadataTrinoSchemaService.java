/*
 * Binds the generic JDBC-metadata schema service to Trino. It passes the base class the Trino
 * connection provider and the Trino row type parser, and inherits all schema lookups unchanged.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema;

import jakarta.inject.Inject;

import org.zennoren.plugins.datalake.externaldatalake.common.schema.JdbcMetadataSchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.connection.TrinoConnectionProvider;

public class JdbcMetadataTrinoSchemaService extends JdbcMetadataSchemaService {

    @Inject
    public JdbcMetadataTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider,
                                          RowColumnTypeParser rowColumnTypeParser) {
        // The base class receives these two collaborators and does all the work.
        super(trinoConnectionProvider, rowColumnTypeParser);
    }
}
