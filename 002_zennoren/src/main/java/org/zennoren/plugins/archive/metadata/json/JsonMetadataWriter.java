package org.zennoren.plugins.archive.metadata.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTO;

/**
 * Writes an archive's metadata file in the current DTO version. It is written as the base DTO type,
 * so the file carries the version marker the readers pick the class by.
 */
public class JsonMetadataWriter {
    private static final IndexArchiveMetadata.Converter CONVERTER = new IndexArchiveMetadata.Converter();

    private JsonMetadataWriter() {
    }

    public static void write(Path metadataFile, IndexArchiveMetadata metadata, ObjectMapper objectMapper) throws IOException {
        try (OutputStream outputStream = Files.newOutputStream(metadataFile)) {
            objectMapper.writerFor(ArchiveMetadataDTO.class).writeValue(outputStream, CONVERTER.toDto(metadata));
        }
    }
}
