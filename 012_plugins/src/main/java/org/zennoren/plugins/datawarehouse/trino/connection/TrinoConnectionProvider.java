/*
 * Opens a new JDBC connection to Trino on each call, passing the injected user and password as
 * driver properties. SSL is turned on only when the password is non-empty.
 */
package org.zennoren.plugins.datawarehouse.trino.connection;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class TrinoConnectionProvider {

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

    /**
     * Each call returns a new connection that the caller owns and must close. The schema services
     * do this with try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", trinoUser);
        properties.setProperty("password", trinoPassword);
        // Sets "true" for any non-empty password and "false" for an empty one. A null password
        // throws NullPointerException here, before any connection is attempted.
        properties.setProperty("SSL", String.valueOf(!trinoPassword.isEmpty()));
        return DriverManager.getConnection(serviceURL, properties);
    }
}
