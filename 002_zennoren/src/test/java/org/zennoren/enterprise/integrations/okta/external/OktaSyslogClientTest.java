package org.zennoren.enterprise.integrations.okta.external;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class OktaSyslogClientTest {
    @Test
    void followsOnlyTheNextLink() {
        assertThat(OktaSyslogClient.nextLink(List.of(
                "<https://example.okta.com/api/v1/logs?since=a>; rel=\"self\"",
                "<https://example.okta.com/api/v1/logs?after=b>; rel=\"next\"")).toString())
                .isEqualTo("https://example.okta.com/api/v1/logs?after=b");
        assertThat(OktaSyslogClient.nextLink(List.of("<https://example.okta.com/api/v1/logs?since=a>; rel=\"self\""))).isNull();
    }
}
