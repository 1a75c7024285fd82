// Stand-in for the host server's ObjectMapper provider for mongojack: the server that loads the plug-ins is not part of this project.
package org.graylog2.bindings.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import de.undercouch.bson4jackson.BsonParser;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;

import org.bson.types.ObjectId;
import org.mongojack.internal.MongoAnnotationIntrospector;
import org.mongojack.internal.MongoJackModule;

/** The host's ObjectMapper, copied and configured for mongojack's JacksonDBCollection. */
@Singleton
public class MongoJackObjectMapperProvider implements Provider<ObjectMapper> {
    private final ObjectMapper objectMapper;

    @Inject
    public MongoJackObjectMapperProvider(ObjectMapper objectMapper) {
        this.objectMapper = MongoJackModule.configure(objectMapper.copy());
        // mongojack 2.x's stream decoder turns ObjectIds with a method that bson 5 no longer has;
        // ObjectIds are read here from the BSON parser's own value instead.
        this.objectMapper.registerModule(new SimpleModule("StreamObjectIds").addDeserializer(ObjectId.class,
                new StreamObjectIdDeserializer<>(ObjectId.class)));
        this.objectMapper.setAnnotationIntrospector(AnnotationIntrospector.pair(
                new StreamObjectIdIntrospector(this.objectMapper),
                this.objectMapper.getDeserializationConfig().getAnnotationIntrospector()));
    }

    @Override
    public ObjectMapper get() {
        return objectMapper;
    }

    /**
     * mongojack's introspector, with the @ObjectId String, byte[] and ObjectId properties read by StreamObjectIdDeserializer
     * (also record and constructor parameters, whose type mongojack 2.x asks of a method that Jackson no longer has).
     */
    private static class StreamObjectIdIntrospector extends MongoAnnotationIntrospector {
        StreamObjectIdIntrospector(ObjectMapper objectMapper) {
            super(objectMapper.getTypeFactory());
        }

        @Override
        public JsonDeserializer findObjectIdDeserializer(JavaType type) {
            final Class<?> target = type.getRawClass();
            if (target == String.class || target == byte[].class || target == ObjectId.class) {
                return new StreamObjectIdDeserializer<>(target);
            }
            return super.findObjectIdDeserializer(type);
        }

        @Override
        public Object findDeserializer(Annotated a) {
            return a instanceof AnnotatedParameter && a.hasAnnotation(org.mongojack.ObjectId.class)
                    ? findObjectIdDeserializer(a.getType()) : super.findDeserializer(a);
        }
    }

    /** Reads an ObjectId (as the stream decoder's BSON value, an ObjectId or a hex string) into String, byte[] or ObjectId. */
    private static class StreamObjectIdDeserializer<T> extends JsonDeserializer<T> {
        /** BsonParser's own getEmbeddedObject, past the override of mongojack's stream parser that fails on bson 5. */
        private static final MethodHandle BSON_EMBEDDED_OBJECT;

        static {
            try {
                BSON_EMBEDDED_OBJECT = MethodHandles.privateLookupIn(BsonParser.class, MethodHandles.lookup())
                        .findSpecial(BsonParser.class, "getEmbeddedObject", MethodType.methodType(Object.class), BsonParser.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private final Class<?> target;

        StreamObjectIdDeserializer(Class<?> target) {
            this.target = target;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            final ObjectId id = read(p);
            if (id == null) {
                return null;
            }
            final Object value = target == String.class ? id.toHexString() : target == byte[].class ? id.toByteArray() : id;
            @SuppressWarnings("unchecked") final T result = (T) value;
            return result;
        }

        private static ObjectId read(JsonParser p) throws IOException {
            if (p.currentToken() == JsonToken.VALUE_STRING) {
                return new ObjectId(p.getText());
            }
            final Object value;
            try {
                value = p instanceof BsonParser ? BSON_EMBEDDED_OBJECT.invoke((BsonParser) p) : p.getEmbeddedObject();
            } catch (IOException | RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IOException(e);
            }
            if (value instanceof de.undercouch.bson4jackson.types.ObjectId legacy) {
                return new ObjectId(ByteBuffer.allocate(12).putInt(legacy.getTime()).putInt(legacy.getMachine())
                        .putInt(legacy.getInc()).array());
            }
            if (value instanceof byte[] bytes) {
                return new ObjectId(bytes);
            }
            return (ObjectId) value;
        }
    }
}
