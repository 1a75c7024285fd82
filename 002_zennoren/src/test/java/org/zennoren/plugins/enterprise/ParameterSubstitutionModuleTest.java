/*
 * Builds one host for the class from only the licence module and the parameter substitution
 * module, and runs its migrations without starting it. Each test takes the single
 * QueryStringDecorator the host binds and calls decorate. A name lookup that finds no parameter
 * leaves the query text as it is, while a lookup that returns a parameter raises
 * MissingEnterpriseLicenseException, because no licence is installed.
 */
package org.zennoren.plugins.enterprise;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.engine.QueryStringDecorator;
import org.zennoren.plugins.views.search.errors.MissingEnterpriseLicenseException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The parameter substitution as the host joins it: a query string decorator that needs the licence for parameters. */
class ParameterSubstitutionModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new ParameterSubstitutionModule()));
        // Only migrations are run, because the tests use the injector and send no HTTP requests.
        host.runMigrations();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static QueryStringDecorator decorator() {
        final Set<QueryStringDecorator> decorators = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<QueryStringDecorator>>() {}));
        // Requiring exactly one decorator ensures that the one returned is the one added by the
        // module under test.
        assertThat(decorators).hasSize(1);
        return decorators.iterator().next();
    }

    @Test
    void aQueryWithoutParametersRunsWithoutALicence() {
        final Query query = new Query("q", ElasticsearchQueryString.of("source:web-1"), null, null, null);

        // The lookup returns empty for every name, so "source:web-1" comes back unchanged and no
        // licence is needed.
        assertThat(decorator().decorate("source:web-1", name -> Optional.empty(), query)).isEqualTo("source:web-1");
    }

    @Test
    void aQueryWithParametersIsRefusedWithoutALicence() {
        // This local variable shadows the static host field inside this test.
        final Parameter host = new Parameter("host", "Host", null, "string", false, new Parameter.ValueBinding("web-1"));
        final Query query = new Query("q", ElasticsearchQueryString.of("source:$host$"), null, null, null);

        // Here the lookup returns the parameter for every name, and the decorator refuses it
        // because no licence is installed.
        assertThatThrownBy(() -> decorator().decorate("source:$host$", name -> Optional.of(host), query))
                .isInstanceOf(MissingEnterpriseLicenseException.class);
    }
}
