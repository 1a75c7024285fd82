package org.zennoren.plugins.securityapp.anomaly.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.zennoren.plugins.securityapp.anomaly.model.OpenSearchQuery;

/**
 * Writes a query in the search server's query form: {"<type>": <criteria>}.
 */
public class QuerySerializer extends StdSerializer<OpenSearchQuery> {
    public QuerySerializer() {
        super(OpenSearchQuery.class);
    }

    @Override
    public void serialize(OpenSearchQuery query, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        generator.writeObjectField(query.type(), query.criteria());
        generator.writeEndObject();
    }
}
