package org.zennoren.plugins.datalake.externaldatalake.common.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Resolves a data lake id to a JDBC connection. Failures surface as SQLException.
 */
public interface ConnectionProvider {

    /**
     * Retrieves a JDBC connection for the specified data lake ID.
     *
     * @param dataLakeId the identifier of the data lake for which the connection is requested
     * @return a {@link Connection} to the specified data lake
     * @throws SQLException if a database access error occurs
     */
    Connection getConnection(String dataLakeId) throws SQLException;
}
