// Stand-in for the host server's OpenSearch 3 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch3;

import jakarta.json.stream.JsonParser;

import java.io.StringReader;

import org.opensearch.client.json.JsonpDeserializer;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;

/** Reads objects of the official OpenSearch client from JSON text. */
public final class OSSerializationUtils {
    private static final JacksonJsonpMapper MAPPER = new JacksonJsonpMapper();

    private OSSerializationUtils() {
    }

    public static <T> T fromJson(String json, JsonpDeserializer<T> deserializer) {
        try (JsonParser parser = MAPPER.jsonProvider().createParser(new StringReader(json))) {
            return deserializer.deserialize(parser, MAPPER);
        }
    }
}
