/*
 * Checks that the F5 transport keeps only the known log types from its setting, ignoring case and
 * spaces, and drops unknown names.
 */
package org.zennoren.enterprise.integrations.f5networks;

import java.util.Map;

import org.graylog2.plugin.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.zennoren.enterprise.integrations.f5networks.external.model.F5ContentType;

import static org.assertj.core.api.Assertions.assertThat;

class F5TransportTest {
    @Test
    void readsOnlyTheNamedLogTypesWhateverTheirCaseAndSpacing() {
        final Configuration configuration = new Configuration(Map.of(F5Transport.CK_CONTENT_TYPES, " LTM, audit ,nosuchtype"));

        assertThat(F5Transport.contentTypes(configuration)).containsExactly(F5ContentType.LTM, F5ContentType.AUDIT);
    }
}
