/*
 * Writes one chunk of exported messages as plain-text log lines, one per message, with START and
 * END marker lines on the first and last chunk. Each message is expanded over the chunk's ordered
 * field list, and fields with null values are skipped. The rest are joined by spaces: timestamp,
 * message and full_message as bare values, all others as key=value. A license check runs before
 * any output.
 */
package org.zennoren.plugins.enterprise.search.export;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.SimpleMessageChunk;
import org.zennoren.plugins.views.search.export.SimpleMessageChunkWriter;
import org.graylog2.rest.MoreMediaTypes;

@Provider
@Produces(MediaType.TEXT_PLAIN)
public class SimpleMessageChunkPlainTextWriter extends SimpleMessageChunkWriter {
    private static Joiner spaceJoiner = Joiner.on(" ");

    /**
     * Fields printed without their name, wherever they fall in the field order.
     */
    private static final Set<String> FIELDS_WITHOUT_PREAMBLE = ImmutableSet.of(
            "timestamp",
            "full_message",
            "message"
    );

    private final LicenseCheck licenseCheck;

    @Inject
    public SimpleMessageChunkPlainTextWriter(final EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return typesMatch(type, genericType) && MoreMediaTypes.TEXT_PLAIN_TYPE.isCompatible(mediaType);
    }

    @Override
    public void writeTo(SimpleMessageChunk chunk, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // Checked before the writer opens, so a failed check writes nothing.
        if (!licenseCheck.isValid()) {
            throw new MappableException(new NotAcceptableException("Unable to export as log file - Enterprise license is missing or invalid!"));
        }
        LinkedHashSet<String> fieldsInOrder = chunk.fieldsInOrder();
        // Pairs every field in fieldsInOrder with the message's value, so every line follows the
        // same order even when a message lacks a field.
        List<List<Map.Entry<String, Object>>> messagesChunk = chunk.messages()
                .stream()
                .map(simpleMessage -> fieldsInOrder
                        .stream()
                        .<Map.Entry<String, Object>>map(field -> new AbstractMap.SimpleEntry<>(field, simpleMessage.fields().get(field)))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
        try (OutputStreamWriter writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8)) {
            // A chunk flagged both first and last gets both markers. A middle chunk gets only its
            // message lines.
            if (chunk.isFirstChunk()) {
                writer.write("===== START =====\n");
            }
            for (List<Map.Entry<String, Object>> message : messagesChunk) {
                // With fields timestamp, source, message and values t, web1, hello, this yields t
                // source=web1 hello. A null value leaves its field out of the line.
                List<String> messageSegments = message.stream()
                        .filter(entry -> entry.getValue() != null)
                        .map(entry -> FIELDS_WITHOUT_PREAMBLE.contains(entry.getKey()) ?
                                String.valueOf(entry.getValue()) : entry.getKey() + "=" + entry.getValue())
                        .collect(Collectors.toList());
                // Every message line, including the last, ends with a newline, so chunks
                // concatenate cleanly.
                writer.write(spaceJoiner.join(messageSegments) + "\n");
            }
            if (chunk.isLastChunk()) {
                writer.write("===== END =====\n");
            }
        }
    }
}
