package org.zennoren.plugins.securityapp.anomaly.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Map;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;

/**
 * Reads an aggregation_query {"<name>": {"<method>": {"field": "<field>"}}} back into its name,
 * method and field.
 */
public class AggregationDeserializer extends StdDeserializer<AnomalyDetector.Aggregation> {
    public AggregationDeserializer() {
        super(AnomalyDetector.Aggregation.class);
    }

    @Override
    public AnomalyDetector.Aggregation deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final Map.Entry<String, JsonNode> aggregation = parser.<JsonNode>readValueAsTree().fields().next();
        final Map.Entry<String, JsonNode> method = aggregation.getValue().fields().next();
        return AnomalyDetector.Aggregation.builder()
                .name(aggregation.getKey())
                .method(method.getKey())
                .field(method.getValue().path("field").asText())
                .build();
    }
}
