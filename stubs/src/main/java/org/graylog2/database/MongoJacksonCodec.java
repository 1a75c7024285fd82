// Stand-in for the host server's Jackson mapping of MongoDB documents: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import org.bson.BsonBinary;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.BsonValueCodec;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.joda.time.ReadableInstant;
import org.mongojack.Id;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Maps objects to BSON and back with Jackson. A property marked with mongojack's @Id is stored as
 * "_id", one marked with @ObjectId as ObjectId (and read back as its hex string), dates as BSON
 * dates; a null "_id" is left out so that the database assigns one.
 */
public class MongoJacksonCodec<T> implements Codec<T> {
    private final Class<T> type;
    private final ObjectMapper objectMapper;

    public MongoJacksonCodec(Class<T> type, ObjectMapper mongoObjectMapper) {
        this.type = type;
        this.objectMapper = mongoObjectMapper;
    }

    /** A copy of the host's ObjectMapper set up for MongoDB documents. */
    public static ObjectMapper mongoObjectMapper(ObjectMapper objectMapper) {
        final ObjectMapper mapper = objectMapper.copy();
        mapper.setAnnotationIntrospector(AnnotationIntrospector.pair(new MongoAnnotations(), mapper.getSerializationConfig().getAnnotationIntrospector()));
        final SimpleModule dates = new SimpleModule("mongo-dates");
        dates.addSerializer(Date.class, new DateSerializer<>(Date.class, date -> date));
        dates.addSerializer(Instant.class, new DateSerializer<>(Instant.class, Date::from));
        dates.addSerializer(ZonedDateTime.class, new DateSerializer<>(ZonedDateTime.class, value -> Date.from(value.toInstant())));
        dates.addSerializer(OffsetDateTime.class, new DateSerializer<>(OffsetDateTime.class, value -> Date.from(value.toInstant())));
        dates.addSerializer(ReadableInstant.class, new DateSerializer<>(ReadableInstant.class, value -> new Date(value.getMillis())));
        return mapper.registerModule(dates);
    }

    @Override
    public Class<T> getEncoderClass() {
        return type;
    }

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
        try (TokenBuffer buffer = new TokenBuffer(objectMapper, false)) {
            objectMapper.writeValue(buffer, value);
            final JsonParser parser = buffer.asParser();
            parser.nextToken();
            write(parser, writer, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public T decode(BsonReader reader, DecoderContext decoderContext) {
        final BsonType current = reader.getCurrentBsonType();
        final BsonValue value = current == null || current == BsonType.DOCUMENT
                ? new BsonDocumentCodec().decode(reader, decoderContext)
                : new BsonValueCodec().decode(reader, decoderContext);
        try (TokenBuffer buffer = new TokenBuffer(objectMapper, false)) {
            read(value, buffer);
            return objectMapper.readValue(buffer.asParser(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(JsonParser parser, BsonWriter writer, boolean top) throws IOException {
        final JsonToken token = parser.currentToken();
        switch (token) {
            case START_OBJECT -> {
                writer.writeStartDocument();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    final String name = parser.currentName();
                    parser.nextToken();
                    if (top && "_id".equals(name) && parser.currentToken() == JsonToken.VALUE_NULL) {
                        continue;
                    }
                    writer.writeName(name);
                    write(parser, writer, false);
                }
                writer.writeEndDocument();
            }
            case START_ARRAY -> {
                writer.writeStartArray();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    write(parser, writer, false);
                }
                writer.writeEndArray();
            }
            case VALUE_STRING -> writer.writeString(parser.getText());
            case VALUE_NUMBER_INT -> {
                switch (parser.getNumberType()) {
                    case INT -> writer.writeInt32(parser.getIntValue());
                    case LONG -> writer.writeInt64(parser.getLongValue());
                    default -> writer.writeDecimal128(new Decimal128(parser.getDecimalValue()));
                }
            }
            case VALUE_NUMBER_FLOAT -> {
                if (parser.getNumberType() == JsonParser.NumberType.BIG_DECIMAL) {
                    writer.writeDecimal128(new Decimal128(parser.getDecimalValue()));
                } else {
                    writer.writeDouble(parser.getDoubleValue());
                }
            }
            case VALUE_TRUE, VALUE_FALSE -> writer.writeBoolean(parser.getBooleanValue());
            case VALUE_EMBEDDED_OBJECT -> {
                final Object embedded = parser.getEmbeddedObject();
                if (embedded instanceof ObjectId objectId) {
                    writer.writeObjectId(objectId);
                } else if (embedded instanceof Date date) {
                    writer.writeDateTime(date.getTime());
                } else if (embedded instanceof byte[] bytes) {
                    writer.writeBinaryData(new BsonBinary(bytes));
                } else if (embedded == null) {
                    writer.writeNull();
                } else {
                    writer.writeString(embedded.toString());
                }
            }
            default -> writer.writeNull();
        }
    }

    private static void read(BsonValue value, JsonGenerator generator) throws IOException {
        switch (value.getBsonType()) {
            case DOCUMENT -> {
                generator.writeStartObject();
                for (Map.Entry<String, BsonValue> entry : value.asDocument().entrySet()) {
                    generator.writeFieldName(entry.getKey());
                    read(entry.getValue(), generator);
                }
                generator.writeEndObject();
            }
            case ARRAY -> {
                generator.writeStartArray();
                for (BsonValue element : value.asArray()) {
                    read(element, generator);
                }
                generator.writeEndArray();
            }
            case STRING -> generator.writeString(value.asString().getValue());
            case INT32 -> generator.writeNumber(value.asInt32().getValue());
            case INT64 -> generator.writeNumber(value.asInt64().getValue());
            case DOUBLE -> generator.writeNumber(value.asDouble().getValue());
            case DECIMAL128 -> generator.writeNumber(value.asDecimal128().getValue().bigDecimalValue());
            case BOOLEAN -> generator.writeBoolean(value.asBoolean().getValue());
            case OBJECT_ID -> generator.writeEmbeddedObject(value.asObjectId().getValue());
            case DATE_TIME -> generator.writeString(Instant.ofEpochMilli(value.asDateTime().getValue()).toString());
            case TIMESTAMP -> generator.writeNumber(value.asTimestamp().getValue());
            case BINARY -> generator.writeBinary(value.asBinary().getData());
            case NULL, UNDEFINED -> generator.writeNull();
            default -> generator.writeString(value.toString());
        }
    }

    /** Reads mongojack's @Id and @ObjectId. */
    private static final class MongoAnnotations extends NopAnnotationIntrospector {
        @Override
        public PropertyName findNameForSerialization(Annotated annotated) {
            return annotated.hasAnnotation(Id.class) ? new PropertyName("_id") : null;
        }

        @Override
        public PropertyName findNameForDeserialization(Annotated annotated) {
            return annotated.hasAnnotation(Id.class) ? new PropertyName("_id") : null;
        }

        @Override
        public Object findSerializer(Annotated annotated) {
            return annotated.hasAnnotation(org.mongojack.ObjectId.class) ? new ObjectIdSerializer() : null;
        }
    }

    /** Writes hex strings (and collections of them) as ObjectIds. */
    private static final class ObjectIdSerializer extends StdSerializer<Object> {
        ObjectIdSerializer() {
            super(Object.class);
        }

        @Override
        public void serialize(Object value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            if (value instanceof Collection<?> values) {
                generator.writeStartArray();
                for (Object element : values) {
                    serialize(element, generator, provider);
                }
                generator.writeEndArray();
            } else if (value instanceof ObjectId || value instanceof String s && ObjectId.isValid(s)) {
                generator.writeEmbeddedObject(value instanceof String s ? new ObjectId(s) : value);
            } else if (value == null) {
                generator.writeNull();
            } else {
                generator.writeString(value.toString());
            }
        }
    }

    /** Writes a date type as an embedded Date, which becomes a BSON date. */
    private static final class DateSerializer<D> extends StdSerializer<D> {
        private final java.util.function.Function<D, Date> toDate;

        DateSerializer(Class<D> type, java.util.function.Function<D, Date> toDate) {
            super(type);
            this.toDate = toDate;
        }

        @Override
        public void serialize(D value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeEmbeddedObject(toDate.apply(value));
        }
    }
}
