/*
 * Builds a host with only the enterprise pipeline functions module and evaluates the
 * from_forwarder_input function on a fresh message whose source input id is set per call. The
 * helper looks the function up by name in the injector's map of functions, so each test only
 * varies the arguments and the message's source input.
 */
package org.zennoren.plugins.pipelineprocessor.functions;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;

import static org.assertj.core.api.Assertions.assertThat;

/** The pipeline functions module as the host joins it: from_forwarder_input tells on which forwarder input a message arrived. */
class EnterprisePipelineFunctionsModuleTest {
    @TempDir
    static Path dataDir;

    /**
     * Created in startHost and closed in stopHost; the helper reads its injector for every
     * evaluation.
     */
    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new EnterprisePipelineFunctionsModule()));
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Returns the function's Boolean result for the given argument map, evaluated against a new
     * message from web-1 whose source input id is sourceInputId.
     */
    private static Boolean fromForwarderInput(Map<String, Object> args, String sourceInputId) {
        // A TypeLiteral is needed because the key is the generic Map<String, Function<?>>, which a
        // plain Class cannot name.
        final Map<String, Function<?>> functions = host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, Function<?>>>() {}));
        final Function<?> function = functions.get(FromForwarderInput.NAME);
        // Checks that the map entry found under NAME also reports that name in its descriptor.
        assertThat(function.descriptor().name()).isEqualTo(FromForwarderInput.NAME);
        final Message message = new Message("hello", "web-1", DateTime.now(DateTimeZone.UTC));
        message.setSourceInputId(sourceInputId);
        // FunctionArgs takes the raw argument map together with the function, and the message is
        // wrapped in an EvaluationContext.
        return (Boolean) function.evaluate(new FunctionArgs(function, args), new EvaluationContext(message));
    }

    @Test
    void anInputIdMatchesTheMessagesSourceInput() {
        assertThat(fromForwarderInput(Map.of("id", "input-1"), "input-1")).isTrue();
        // A different id gives false rather than an error.
        assertThat(fromForwarderInput(Map.of("id", "input-2"), "input-1")).isFalse();
    }

    @Test
    void anInputNameThatNoForwarderInputHasNeverMatches() {
        // A name matching no forwarder input yields false even though input-1 is the message's
        // input.
        assertThat(fromForwarderInput(Map.of("name", "no such input"), "input-1")).isFalse();
    }

    @Test
    void theIdWinsOverTheName() {
        // With both given, the matching id decides and the unknown name is ignored.
        assertThat(fromForwarderInput(Map.of("id", "input-1", "name", "no such input"), "input-1")).isTrue();
    }
}
