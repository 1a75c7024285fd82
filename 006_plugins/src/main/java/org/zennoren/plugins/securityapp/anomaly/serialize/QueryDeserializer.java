package org.zennoren.plugins.securityapp.anomaly.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Map;

import org.zennoren.plugins.securityapp.anomaly.model.OpenSearchQuery;

/**
 * Reads a query {"<type>": <criteria>}: the key is the type, its value the criteria as plain maps and lists.
 */
public class QueryDeserializer extends StdDeserializer<OpenSearchQuery> {
    public QueryDeserializer() {
        super(OpenSearchQuery.class);
    }

    @Override
    public OpenSearchQuery deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final Map.Entry<String, JsonNode> query = parser.<JsonNode>readValueAsTree().fields().next();
        return OpenSearchQuery.builder()
                .type(query.getKey())
                .criteria(parser.getCodec().treeToValue(query.getValue(), Object.class))
                .build();
    }
}
