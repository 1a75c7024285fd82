/*
 * Runs SQL text against a Trino server over JDBC and returns every row as a map from column name
 * to value. The URL and credentials come from named injected strings. Each query opens a new
 * connection from them, hands it to jOOQ with the Trino dialect, and closes it before returning.
 */
package org.zennoren.plugins.datawarehouse.trino;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Simple service for running queries against an external Trino server.
 */
class SimpleExternalTrinoService implements TrinoQueryService {

    private final String serviceURL;
    private final String trinoUser;
    private final String trinoPassword;

    @Inject
    public SimpleExternalTrinoService(@Named("trino_service_url") String serviceURL,
                                      @Named("trino_user") String trinoUser,
                                      @Named("trino_password") String trinoPassword) {
        this.serviceURL = serviceURL;
        this.trinoUser = trinoUser;
        this.trinoPassword = trinoPassword;
    }

    /**
     * Builds the connection properties on each call. SSL is requested only when the password is
     * non-empty, so an empty password gives a plain connection.
     */
    private Connection getConnection() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", trinoUser);
        properties.setProperty("password", trinoPassword);
        properties.setProperty("SSL", String.valueOf(!trinoPassword.isEmpty()));

        // The JDBC driver is chosen by DriverManager from the URL prefix, so the URL decides which
        // driver handles the connection.
        return DriverManager.getConnection(serviceURL, properties);
    }

    @Override
    public List<Map<String, Object>> query(String sql) throws SQLException {
        List<Map<String, Object>> results;
        // Try-with-resources closes the connection at the end of the block, so the rows are fully
        // copied into maps by intoMaps before that happens.
        try (Connection connection = getConnection()) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            results = create.fetch(sql)
                    .intoMaps();
        }
        return results;
    }
}
