/*
 * Deserializes the security event tools' Parameters from JSON with a plain mapper, checking how an
 * update reads its status, which id fields each tool requires, and the asset listing's limit
 * default.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** How the security event tools read the arguments of a call. */
class SecurityEventToolArgumentsTest {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void anUpdateReadsTheStatusInAnyCaseAndRefusesAnUnknownOne() throws Exception {
        // ids is a single comma-separated string, "e-1,e-2", not a JSON array, while asset_ids
        // further down is an array.
        final UpdateSecurityEventsTool.Parameters parameters = objectMapper.readValue(
                "{\"ids\": \"e-1,e-2\", \"status\": \"false_positive\", \"additional_notes\": \"seen\"}", UpdateSecurityEventsTool.Parameters.class);

        // Lower-case "false_positive" maps to FALSE_POSITIVE; the absent owner and notes stay
        // null.
        assertThat(parameters.status()).isEqualTo(SecurityEvent.Status.FALSE_POSITIVE);
        assertThat(parameters.additionalNotes()).isEqualTo("seen");
        assertThat(parameters.owner()).isNull();
        assertThat(parameters.notes()).isNull();
        // An unknown status fails reading with a message quoting the value as given, "Unknown
        // status: solved".
        assertThatThrownBy(() -> objectMapper.readValue("{\"ids\": \"e-1\", \"status\": \"solved\"}", UpdateSecurityEventsTool.Parameters.class))
                .hasMessageContaining("Unknown status: solved");
    }

    @Test
    void theAssetListingNeedsAssetsAndTakesTwentyUnlessToldOtherwise() throws Exception {
        final ListSecurityEventsByAssetTool.Parameters defaults = objectMapper.readValue("{\"asset_ids\": [\"a-1\"]}",
                ListSecurityEventsByAssetTool.Parameters.class);
        // limit defaults to 20 when absent, but an explicit null, as in the next check, stays
        // null.
        assertThat(defaults.limit()).isEqualTo(20);
        assertThat(defaults.status()).isNull();

        assertThat(objectMapper.readValue("{\"asset_ids\": [\"a-1\"], \"limit\": null}", ListSecurityEventsByAssetTool.Parameters.class).limit())
                .isNull();
        // asset_ids is required; the message names the Java property assetIds.
        assertThatThrownBy(() -> objectMapper.readValue("{\"limit\": 5}", ListSecurityEventsByAssetTool.Parameters.class))
                .hasMessageContaining("assetIds");
    }

    @Test
    void describingNeedsTheEventIds() {
        // Both describe tools fail on "{}" with a message naming ids.
        assertThatThrownBy(() -> objectMapper.readValue("{}", DescribeSecurityEventsTool.Parameters.class)).hasMessageContaining("ids");
        assertThatThrownBy(() -> objectMapper.readValue("{}", DescribeEventProceduresTool.Parameters.class)).hasMessageContaining("ids");
    }
}
