// Stand-in for the host server's Jackson codec registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecConfigurationException;
import org.bson.codecs.configuration.CodecRegistry;
import org.graylog2.database.MongoJacksonCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A codec registry that maps the classes added to it with Jackson and leaves the others to the base registry. */
public class CustomJacksonCodecRegistry implements CodecRegistry {
    private final ObjectMapper objectMapper;
    private final CodecRegistry base;
    private final Map<Class<?>, Codec<?>> codecs = new ConcurrentHashMap<>();

    public CustomJacksonCodecRegistry(ObjectMapper objectMapper, CodecRegistry base) {
        this.objectMapper = MongoJacksonCodec.mongoObjectMapper(objectMapper);
        this.base = base;
    }

    @SuppressWarnings("unchecked")
    public <T> Codec<T> addCodecForClass(Class<T> clazz) {
        return (Codec<T>) codecs.computeIfAbsent(clazz, c -> new MongoJacksonCodec<>(clazz, objectMapper));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Codec<T> get(Class<T> clazz) {
        final Codec<?> codec = codecs.get(clazz);
        return codec != null ? (Codec<T>) codec : base.get(clazz);
    }

    @Override
    public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
        try {
            return get(clazz);
        } catch (CodecConfigurationException e) {
            return null;
        }
    }
}
