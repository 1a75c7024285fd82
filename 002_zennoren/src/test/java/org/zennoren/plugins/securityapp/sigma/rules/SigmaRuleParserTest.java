package org.zennoren.plugins.securityapp.sigma.rules;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRuleParser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** A rule source is read as a detection or a correlation rule by its top-level key, and validated. */
class SigmaRuleParserTest {
    private static final String DETECTION = """
            title: Whoami
            id: rule-a
            level: high
            logsource:
              product: windows
            detection:
              selection:
                Image|endswith: '\\\\whoami.exe'
              condition: selection
            """;
    private static final String CORRELATION = """
            title: Many whoami
            correlation:
              type: value_count
              rules:
                - rule-a
              group-by:
                - host
              timespan: 1h
              condition:
                gte: 5
                field: user
            """;

    private final SigmaRuleParser parser = new SigmaRuleParser(new SigmaDetectionRuleParser(), new SigmaCorrelationRuleParser(),
            new SigmaYamlMapperProvider().get(), 1000);

    private SigmaRule parse(String source) throws SigmaRuleParsingException {
        return parser.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aDetectionRuleIsReadWithItsLogSourceAndLevel() throws Exception {
        final SigmaRule rule = parse(DETECTION);

        assertThat(rule).isInstanceOf(SigmaDetectionRule.class);
        assertThat(((SigmaDetectionRule) rule).logSource().product()).isEqualTo("windows");
        assertThat(rule.level()).isEqualTo(Level.HIGH);
        assertThat(parser.validate(DETECTION, true).errors()).isEmpty();
    }

    @Test
    void aCorrelationRuleIsReadWithItsTypeRulesGroupByAndCondition() throws Exception {
        final SigmaCorrelationRule rule = (SigmaCorrelationRule) parse(CORRELATION);

        assertThat(rule.type()).isEqualTo("correlation");
        assertThat(rule.correlation().type()).isEqualTo(CorrelationType.VALUE_COUNT);
        assertThat(rule.correlation().rules()).containsExactly("rule-a");
        assertThat(rule.correlation().groupBy()).containsExactly("host");
        assertThat(rule.correlation().condition().gte()).isEqualTo(5L);
        assertThat(rule.correlation().condition().field()).isEqualTo("user");
    }

    @Test
    void aSourceWithNeitherDetectionNorCorrelationIsRefused() {
        assertThatThrownBy(() -> parse("title: Nothing\n"))
                .isInstanceOf(SigmaRuleParsingException.class)
                .hasMessageContaining("Unrecognized Sigma rule type");
    }

    @Test
    void aValueCountWithoutFieldOrTimespanGivesBothErrors() {
        final var validation = parser.validate("""
                title: Broken
                correlation:
                  type: value_count
                  rules: [rule-a]
                  condition:
                    gte: 5
                """, false);

        assertThat(validation.isTemporal()).isFalse();
        assertThat(validation.errors()).containsExactlyInAnyOrder(
                "A value_count condition must name a field.",
                "Missing required field: timespan.");
    }

    @Test
    void aTemporalCorrelationNeedsNoConditionAndIsMarkedTemporal() {
        final var validation = parser.validate("""
                title: In order
                correlation:
                  type: temporal_ordered
                  rules: [rule-a, rule-b]
                  timespan: 5m
                """, false);

        assertThat(validation.errors()).isEmpty();
        assertThat(validation.isTemporal()).isTrue();
    }
}
