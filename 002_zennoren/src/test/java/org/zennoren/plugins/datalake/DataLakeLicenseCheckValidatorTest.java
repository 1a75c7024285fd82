/*
 * Each test builds a fresh host holding only the licence module and closes it afterwards. The
 * validator is taken from the injector without starting the host. With no licence installed, a
 * query whose type is the data lake one yields exactly one error naming the missing Enterprise
 * licence. An Elasticsearch query string yields no errors.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Without an Enterprise licence installed, queries against a data lake are refused; other queries
 * pass.
 */
class DataLakeLicenseCheckValidatorTest {
    @TempDir
    Path dataDir;

    private HostInjector host;

    /**
     * The JSON type name data_lake_iceberg is the only thing that sets this query apart from the
     * Elasticsearch one in the other test, and the validator refuses it.
     */
    @JsonTypeName("data_lake_iceberg")
    record DataLakeQuery(String queryString) implements BackendQuery {
    }

    @BeforeEach
    void setUp() {
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule()));
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    @Test
    void refusesDataLakeQueriesWithoutLicence() {
        final DataLakeLicenseCheckValidator validator = host.getInstance(DataLakeLicenseCheckValidator.class);

        // The second argument is null, and the check still returns its result.
        final var errors = validator.validate(Query.builder().id("q1").query(new DataLakeQuery("*")).build(), null);

        // singleElement requires exactly one error, and that error's description must mention the
        // missing licence.
        assertThat(errors).singleElement().satisfies(error -> assertThat(error.description()).contains("missing Enterprise license"));
    }

    @Test
    void letsOtherQueriesPass() {
        final DataLakeLicenseCheckValidator validator = host.getInstance(DataLakeLicenseCheckValidator.class);

        assertThat(validator.validate(Query.builder().id("q1").query(ElasticsearchQueryString.of("*")).build(), null)).isEmpty();
    }
}
