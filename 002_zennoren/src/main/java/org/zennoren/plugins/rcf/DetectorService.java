/*
 * Stores detector configurations and the serialized state of thresholded random cut forest models.
 * Configs go through DBDetectorConfigService. Model state is encoded to BSON with a Jackson-backed
 * codec and written as files to the GridFS file service, tagged with the config id and, for
 * per-entity state, the entity. A config's own state file id is kept in its stateId, while entity
 * state files are found again only through the metadata filter built in stateFileMetadata.
 */
package org.zennoren.plugins.rcf;

import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestState;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.rcf.config.DetectorConfig;
import org.zennoren.plugins.rcf.model.DBDetectorConfigService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.jackson.CustomJacksonCodecRegistry;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectorService {

    private static final Logger LOG = LoggerFactory.getLogger(DetectorService.class);

    public static final String CONTENT_TYPE_DETECTOR_STATE = "application/rcf-detector-state";
    public static final String METADATA_CONFIG_ID = "config_id";
    /**
     * Metadata key for the entity; it is set only on per-entity state files.
     */
    static final String METADATA_ENTITY = "entity";

    private final DBDetectorConfigService configService;
    private final FileService fileService;

    /**
     * Built once in the constructor and shared by encoding in trcfStateStream and decoding in
     * loadTRCFState, so both sides use the same BSON layout.
     */
    private final Codec<ThresholdedRandomCutForestState> trcfStateCodec;

    @Inject
    public DetectorService(DBDetectorConfigService configService,
                           GridFSFileService gridFSFileService,
                           MongoCollections mongoCollections,
                           ObjectMapper objectMapper) {
        this.configService = configService;
        this.fileService = gridFSFileService;

        // The collection is used only for its codec registry, which the Jackson registry wraps so
        // the state class can get a codec.
        final MongoCollection<DetectorConfig> rawCollection = mongoCollections.nonEntityCollection("unused_collection", DetectorConfig.class);
        final CustomJacksonCodecRegistry codecRegistry = new CustomJacksonCodecRegistry(objectMapper, rawCollection.getCodecRegistry());

        this.trcfStateCodec = codecRegistry.addCodecForClass(ThresholdedRandomCutForestState.class);
    }

    public DetectorConfig saveConfig(DetectorConfig config) {
        return configService.save(config);
    }

    public Optional<DetectorConfig> findConfigByEventDefinitionId(String eventDefinitionId) {
        return configService.findByEventDefinitionId(eventDefinitionId);
    }

    /**
     * Persist the training state of the RCF object in the file service, updating the config with the file's ID.
     */
    public DetectorConfig saveTRCFState(DetectorConfig config, ThresholdedRandomCutForestState state) {
        try (InputStream stateStream = trcfStateStream(state)){
            // requireNonNull makes a config without an id fail here, before any file is written;
            // the NullPointerException is wrapped by the catch below.
            Map<String, Object> metadata = Map.of(METADATA_CONFIG_ID, Objects.requireNonNull(config.id()));
            final String fileId = fileService.save(stateStream, config.id(), CONTENT_TYPE_DETECTOR_STATE, metadata);
            // The config is saved with the new file id, and the caller receives whatever
            // saveConfig returns.
            config = config.toBuilder().stateId(fileId).build();
            return saveConfig(config);
        } catch (final Exception e) {
            throw new RuntimeException("Failed to save TRCF state for DetectorConfig " + config.id(), e);
        }
    }

    /**
     * Persist the state of an entity's RCF object, replacing any previously stored state files of that entity.
     */
    public void saveTRCFEntityState(DetectorConfig config, String entity, ThresholdedRandomCutForestState state) {
        try (InputStream stateStream = trcfStateStream(state)) {
            String fileName = config.id() + "_entity_" + entity;
            Map<String, Object> metadata = Map.of(
                    METADATA_CONFIG_ID, Objects.requireNonNull(config.id()),
                    METADATA_ENTITY, entity);
            // Old files are removed before writing, so the metadata lookup in the delete cannot
            // match the new file; if the save then fails, the entity may be left with no stored
            // state.
            deleteTRCFEntityStateFiles(config.id(), entity);
            fileService.save(stateStream, fileName, CONTENT_TYPE_DETECTOR_STATE, metadata);
        } catch (Exception e) {
            throw new RuntimeException(StringUtils.f("Failed to save TRCF state for detector %s, entity '%s'",
                    config.id(), entity), e);
        }
    }

    public ThresholdedRandomCutForestState loadTRCFEntityState(String configId, String entity) {
        final Iterable<String> fileIds = fileService.findAllWithMetadata(stateFileMetadata(configId, entity));
        // No matching file returns null instead of throwing, so callers must handle a missing
        // state.
        if (!fileIds.iterator().hasNext()) {
            return null;
        }
        final String fileId = fileIds.iterator().next();
        return loadTRCFState(fileId);
    }

    public ThresholdedRandomCutForestState loadTRCFState(String fileId) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The whole file is buffered in memory before decoding, because BsonBinaryReader reads
            // from a ByteBuffer.
            fileService.loadFileStream(fileId, bos);
            final byte[] bytes = bos.toByteArray();
            try (BsonBinaryReader reader = new BsonBinaryReader(ByteBuffer.wrap(bytes))) {
                return trcfStateCodec.decode(reader, DecoderContext.builder().build());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load TRCF state with fileId " + fileId, e);
        }
    }

    /**
     * Clear the state file reference of the config and save it.
     */
    public DetectorConfig clearPersistedState(DetectorConfig config) {
        // With no state id there is nothing to clear and no save happens; otherwise only the
        // reference is dropped and the stored file is left in place.
        if (config.stateId().isEmpty()) {
            return config;
        }

        final DetectorConfig clearedConfig = config.toBuilder().stateId(null).build();
        return saveConfig(clearedConfig);
    }

    /**
     * The FileService needs an InputStream to write a file, so the state is serialized to BSON in memory
     * and the written buffer is exposed as an InputStream without an extra copy.
     */
    private InputStream trcfStateStream(ThresholdedRandomCutForestState state) {
        BasicOutputBuffer out = new BasicOutputBuffer();
        try (BsonBinaryWriter writer = new BsonBinaryWriter(out)) {
            trcfStateCodec.encode(writer, state, EncoderContext.builder().build());
        }
        // The internal buffer can be longer than what was written, so the stream is bounded by
        // getSize.
        byte[] buf = out.getInternalBuffer();
        int len = out.getSize();
        return new ByteArrayInputStream(buf, 0, len);
    }

    public void deleteStateFile(String fileId) {
        try {
            fileService.delete(fileId);
        } catch (Exception e) {
            // Failures are logged and swallowed, so a batch delete keeps going past a file it
            // could not remove.
            LOG.warn("Failed to delete TRCF state file {}", fileId, e);
        }
    }

    public void deleteTRCFEntityStateFiles(String configId, String entity) {
        final List<String> fileIds = new ArrayList<>();
        // Ids are collected into a list first, so every deletion runs after the lookup has been
        // read in full.
        fileService.findAllWithMetadata(stateFileMetadata(configId, entity)).forEach(fileIds::add);
        fileIds.forEach(this::deleteStateFile);
    }

    private Map<String, Object> stateFileMetadata(String configId, String entity) {
        // Copied into a HashMap because Map.of is immutable; with a null entity the entity key is
        // left out, and the filter matches on content type and config id only.
        Map<String, Object> metadata = new HashMap<>(Map.of(
                FileService.CONTENT_TYPE, CONTENT_TYPE_DETECTOR_STATE,
                METADATA_CONFIG_ID, configId
        ));
        if (entity != null) {
            metadata.put(METADATA_ENTITY, entity);
        }
        return metadata;
    }

}
