/*
 * Streams one chunk of messages as GELF, one JSON object per line, by handing each message's
 * fields to GelfEncoder. Each message is first reduced to the fields listed in the chunk's field
 * order, so the encoder sees only those. A timestamp must therefore be among them unless the
 * encoder uses the current time. The license check runs first.
 */
package org.zennoren.plugins.enterprise.search.export;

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
import java.util.HashMap;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.SimpleMessageChunk;
import org.zennoren.plugins.views.search.export.SimpleMessageChunkWriter;
import org.graylog2.rest.MoreMediaTypes;

@Provider
@Produces("application/gelf+x-ndjson")
public class SimpleMessageGelfWriter extends SimpleMessageChunkWriter {
    private final LicenseCheck licenseCheck;
    private final GelfEncoder gelfEncoder;

    @Inject
    public SimpleMessageGelfWriter(final EnterpriseLicenseCheck licenseCheck, GelfEncoder gelfEncoder) {
        this.licenseCheck = licenseCheck;
        this.gelfEncoder = gelfEncoder;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return typesMatch(type, genericType) && MoreMediaTypes.APPLICATION_NDGELF_TYPE.isCompatible(mediaType);
    }

    @Override
    public void writeTo(SimpleMessageChunk chunk, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws WebApplicationException {
        // Same license gate as the other writers, applied before the writer is opened.
        if (!licenseCheck.isValid()) {
            throw new MappableException(new NotAcceptableException("Unable to export as log file - Enterprise license is missing or invalid!"));
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8)) {
            // A HashMap suffices because GelfEncoder writes spec fields in a fixed order and
            // collects the rest into its own HashMap. Keys absent from the message are skipped,
            // while null values pass through as JSON nulls.
            chunk.messages().stream()
                    .map(message -> chunk
                            .fieldsInOrder()
                            .stream()
                            .filter(field -> message.fields().containsKey(field))
                            .map(field -> new AbstractMap.SimpleEntry<>(field, message.fields().get(field)))
                            .collect(() -> new HashMap<String, Object>(), (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll))

                    .forEach(message -> {
                        try {
                            writer.write(gelfEncoder.encode(message));
                            // Each object, the last included, ends with a newline, so successive
                            // chunks append whole lines.
                            writer.write("\n");
                        } catch (IOException ex) {
                            // The checked IOException is wrapped so it can leave the forEach
                            // lambda.
                            throw new RuntimeException(ex);
                        }
                    });
        } catch (IOException e) {
            // writeTo declares no IOException, so write and close failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
