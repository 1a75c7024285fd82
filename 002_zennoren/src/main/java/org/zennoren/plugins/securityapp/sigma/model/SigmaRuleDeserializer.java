package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

/**
 * Reads a stored rule as the kind its "type" names: "correlation" gives a SigmaCorrelationRule,
 * anything else (also no type, as in rules stored before correlations existed) a
 * SigmaDetectionRule.
 */
public class SigmaRuleDeserializer extends StdDeserializer<SigmaRule> {
    public SigmaRuleDeserializer() {
        super(SigmaRule.class);
    }

    @Override
    public SigmaRule deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final JsonNode node = parser.readValueAsTree();
        if (SigmaCorrelationRule.CORRELATION_TYPE.equals(node.path(SigmaRule.FIELD_TYPE).asText())) {
            return parser.getCodec().treeToValue(node, SigmaCorrelationRule.class);
        }
        return parser.getCodec().treeToValue(node, SigmaDetectionRule.class);
    }
}
