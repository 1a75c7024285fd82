/*
 * Opens a new JDBC connection to the configured Trino URL with the configured user and password.
 * It serves only the hardcoded data lake id. There is no pooling: each call returns a fresh
 * connection, and the caller must close it.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.connection;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.zennoren.plugins.datalake.externaldatalake.common.connection.ConnectionProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config.HardcodedTrinoConstants;

public class TrinoConnectionProvider implements ConnectionProvider {

    private final String serviceURL;
    private final String trinoUser;
    private final String trinoPassword;

    @Inject
    public TrinoConnectionProvider(@Named("trino_service_url") String serviceURL,
                                   @Named("trino_user") String trinoUser,
                                   @Named("trino_password") String trinoPassword) {
        this.serviceURL = serviceURL;
        this.trinoUser = trinoUser;
        this.trinoPassword = trinoPassword;
    }

    @Override
    public Connection getConnection(String dataLakeId) throws SQLException {
        // Calling equals on the constant means a null id takes the else branch and yields
        // SQLException instead of NullPointerException.
        if (HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_ID.equals(dataLakeId)) {
            Properties properties = new Properties();
            properties.setProperty("user", trinoUser);
            properties.setProperty("password", trinoPassword);
            // SSL is requested only when a password is set. For example, an empty password gives
            // "false" and any non-empty one gives "true". trinoPassword must not be null here.
            properties.setProperty("SSL", String.valueOf(!trinoPassword.isEmpty()));
            return DriverManager.getConnection(serviceURL, properties);
        } else {
            // Any other id is rejected, including ids that other providers may serve.
            throw new SQLException("Cannot provide SQL connection for unknown data lake : " + dataLakeId);
        }
    }
}
