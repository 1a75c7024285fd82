/*
 * Deserializes the asset tools' Parameters records from JSON with a plain ObjectMapper, checking
 * the defaults for absent fields, how explicit nulls are kept and which fields a call must supply.
 */
package org.zennoren.plugins.mcp.tools.assets;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.zennoren.mcp.server.OutputBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** How the asset tools read the arguments of a call. */
class AssetToolArgumentsTest {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void listingDefaultsToATableOfTwentyByNameAndTakesAnExplicitNullAsUnset() throws Exception {
        final ListAssetsTool.Parameters defaults = objectMapper.readValue("{}", ListAssetsTool.Parameters.class);
        assertThat(defaults.outputFormat()).isEqualTo(OutputBuilder.OutputFormat.TABLE);
        assertThat(defaults.sortByRisk()).isFalse();
        assertThat(defaults.limit()).isEqualTo(20);

        // An explicit null is kept as null rather than replaced by the default, unlike an absent
        // field, while a given value such as "CSV" maps to its enum constant.
        final ListAssetsTool.Parameters nulls = objectMapper.readValue("{\"limit\": null, \"sort_by_risk\": null, \"output_format\": \"CSV\"}",
                ListAssetsTool.Parameters.class);
        assertThat(nulls.limit()).isNull();
        assertThat(nulls.sortByRisk()).isNull();
        assertThat(nulls.outputFormat()).isEqualTo(OutputBuilder.OutputFormat.CSV);

        // Null is not accepted for output_format: reading fails with a NullPointerException as the
        // root cause.
        assertThatThrownBy(() -> objectMapper.readValue("{\"output_format\": null}", ListAssetsTool.Parameters.class))
                .hasRootCauseInstanceOf(NullPointerException.class);
    }

    @Test
    void describingNeedsTheAssetIds() {
        // The parameters of both describe_asset and list_vulnerabilities need ids; reading "{}"
        // fails with a message naming it.
        assertThatThrownBy(() -> objectMapper.readValue("{}", DescribeAssetsTool.Parameters.class)).hasMessageContaining("ids");
        assertThatThrownBy(() -> objectMapper.readValue("{}", ListVulnerabilitiesTool.Parameters.class)).hasMessageContaining("ids");
    }
}
