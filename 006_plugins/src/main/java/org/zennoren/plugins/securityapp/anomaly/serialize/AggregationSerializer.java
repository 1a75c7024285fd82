package org.zennoren.plugins.securityapp.anomaly.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;

/**
 * Writes a feature's aggregation as the detector payload's aggregation_query:
 * {"<name>": {"<method>": {"field": "<field>"}}}.
 */
public class AggregationSerializer extends StdSerializer<AnomalyDetector.Aggregation> {
    public AggregationSerializer() {
        super(AnomalyDetector.Aggregation.class);
    }

    @Override
    public void serialize(AnomalyDetector.Aggregation aggregation, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        generator.writeObjectFieldStart(aggregation.name());
        generator.writeObjectFieldStart(aggregation.method());
        generator.writeStringField("field", aggregation.field());
        generator.writeEndObject();
        generator.writeEndObject();
        generator.writeEndObject();
    }
}
