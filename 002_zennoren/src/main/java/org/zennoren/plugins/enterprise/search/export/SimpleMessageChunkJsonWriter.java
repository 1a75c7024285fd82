/*
 * Writes one chunk of exported messages as JSON, chosen from the response media type: either as
 * pieces of a single array spread across chunks, or as newline-delimited JSON. Each message is
 * first cut down to the chunk's ordered field list and serialized on its own. The chunk's first
 * and last flags then decide which brackets and separators frame those strings, so consecutive
 * chunks join into one document. A license check gates every chunk before anything is written.
 */
package org.zennoren.plugins.enterprise.search.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.SimpleMessage;
import org.zennoren.plugins.views.search.export.SimpleMessageChunk;
import org.zennoren.plugins.views.search.export.SimpleMessageChunkWriter;
import org.graylog2.rest.MoreMediaTypes;

@Provider
@Produces({MediaType.APPLICATION_JSON, "application/x-ndjson"})
public class SimpleMessageChunkJsonWriter extends SimpleMessageChunkWriter {
    private static final Joiner commaJoiner = Joiner.on(",");
    private static final Joiner newLineJoiner = Joiner.on("\n");
    private final ObjectMapper objectMapper;
    private final LicenseCheck licenseCheck;

    @Inject
    public SimpleMessageChunkJsonWriter(ObjectMapper objectMapper, EnterpriseLicenseCheck licenseCheck) {
        this.objectMapper = objectMapper;
        this.licenseCheck = licenseCheck;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        // Accepts the chunk only for media types compatible with JSON or NDJSON, alongside the
        // inherited typesMatch check.
        return typesMatch(type, genericType) && (MoreMediaTypes.APPLICATION_JSON_TYPE.isCompatible(mediaType) || MoreMediaTypes.APPLICATION_NDJSON_TYPE.isCompatible(mediaType));
    }

    private List<String> serializeMessages(LinkedHashSet<SimpleMessage> messages, LinkedHashSet<String> fieldsInOrder) {
        // Keeps fields in the chunk's order and drops keys the message lacks. A key present with a
        // null value is kept and serialized as null. The LinkedHashMap carries that order into the
        // JSON output.
        return messages.stream()
                .map(message -> fieldsInOrder
                        .stream()
                        .filter(field -> message.fields().containsKey(field))
                        .map(field -> new AbstractMap.SimpleEntry<>(field, message.fields().get(field)))
                        .collect(() -> new LinkedHashMap<String, Object>(), (map, entry) -> map.put(entry.getKey(), entry.getValue()), LinkedHashMap::putAll))
                .map(message -> {
                    try {
                        return objectMapper.writeValueAsString(message);
                    } catch (JsonProcessingException e) {
                        // Wrapped because the stream lambda cannot throw the checked
                        // JsonProcessingException.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    private void writeJson(SimpleMessageChunk simpleMessageChunk, OutputStreamWriter writer) throws IOException {
        LinkedHashSet<String> fieldsInOrder = simpleMessageChunk.fieldsInOrder();
        List<String> messagesChunk = serializeMessages(simpleMessageChunk.messages(), fieldsInOrder);
        // For a first chunk holding a,b and a last chunk holding c, this writes [a,b and then ,c],
        // together [a,b,c]. A chunk that is both first and last yields a complete array.
        if (simpleMessageChunk.isFirstChunk()) {
            writer.write("[");
        } else if (!messagesChunk.isEmpty()) {
            // The comma separates this chunk from the previous chunk's last message. An empty
            // middle chunk writes nothing, so no double comma appears.
            writer.write(",");
        }
        commaJoiner.appendTo(writer, messagesChunk);
        if (simpleMessageChunk.isLastChunk()) {
            writer.write("]");
        }
    }

    private void writeNDJson(SimpleMessageChunk simpleMessageChunk, OutputStreamWriter writer) throws IOException {
        LinkedHashSet<String> fieldsInOrder = simpleMessageChunk.fieldsInOrder();
        List<String> messagesChunk = serializeMessages(simpleMessageChunk.messages(), fieldsInOrder);
        // Chunks after the first start with a newline that ends the previous chunk's last line. No
        // chunk ends with a trailing newline.
        if (!simpleMessageChunk.isFirstChunk() && !messagesChunk.isEmpty()) {
            writer.write("\n");
        }
        newLineJoiner.appendTo(writer, messagesChunk);
    }

    @Override
    public void writeTo(SimpleMessageChunk simpleMessageChunk,
                        Class<?> type,
                        Type genericType,
                        Annotation[] annotations,
                        MediaType mediaType, MultivaluedMap<String,
            Object> httpHeaders,
                        OutputStream entityStream)
            throws IOException, WebApplicationException {
        // Checked before any output, so an unlicensed request writes no partial body.
        if (!licenseCheck.isValid()) {
            throw new MappableException(new NotAcceptableException("Unable to export as JSON - Enterprise license is missing or invalid!"));
        }
        boolean isNDJson = MoreMediaTypes.APPLICATION_NDJSON_TYPE.isCompatible(mediaType);
        // Closing the writer flushes it and closes the entity stream as well.
        try (OutputStreamWriter writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8)) {
            if (isNDJson) {
                writeNDJson(simpleMessageChunk, writer);
            } else {
                writeJson(simpleMessageChunk, writer);
            }
        }
    }
}
