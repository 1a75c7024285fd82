/*
 * Connects anomaly detector configurations to content pack export, install, lookup, removal and
 * listing. Export looks up a DetectorConfig by id and converts it with DetectorMappingService.
 * Install converts an EntityV1 back into a config and stores it through DetectorConfigService.
 * Lookup, excerpt and list read from the same config service, while delete is passed to the
 * anomaly detector service.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchAnomalyDetectorService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdContentPackFacade implements EntityFacade<DetectorConfig> {
    /**
     * Entity type "anomaly_detector", version "1". It is stamped on the native entities and
     * excerpts built here.
     */
    public static final ModelType TYPE_V1 = ModelType.of("anomaly_detector", "1");
    private static final Logger LOG = LoggerFactory.getLogger(AdContentPackFacade.class);

    private final DetectorConfigService configService;
    private final OpenSearchAnomalyDetectorService openSearchAnomalyDetectorService;
    private final DetectorMappingService detectorMappingService;

    @Inject
    public AdContentPackFacade(
            DetectorConfigService configService,
            OpenSearchAnomalyDetectorService openSearchAnomalyDetectorService,
            DetectorMappingService detectorMappingService)
    {
        this.configService = configService;
        this.openSearchAnomalyDetectorService = openSearchAnomalyDetectorService;
        this.detectorMappingService = detectorMappingService;
    }

    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        // Only the descriptor's id is used for the lookup. If no configuration has that id, the
        // result is an empty Optional and nothing is exported.
        final String id = entityDescriptor.id().id();
        return configService.getConfigurationById(id).map(def -> detectorMappingService.mapDetectorConfigToEntityV1(def, entityDescriptorIds));
    }

    @Override
    public NativeEntity<DetectorConfig> createNativeEntity(
            Entity entity,
            Map<String, ValueReference> parameters,
            Map<EntityDescriptor, Object> nativeEntities,
            String username)
    {
        // Only EntityV1 is accepted; any other Entity subclass ends in an
        // IllegalArgumentException. The parameters, nativeEntities and username arguments are not
        // used in this method.
        if (entity instanceof EntityV1) {
            var dirtyConfig = detectorMappingService.mapEntityToDetectorConfig((EntityV1) entity);
            // The native id and title are read from the config that insert returns, not from the
            // mapped input, so any id or title that the service assigns is the one recorded.
            var cleanConfig = configService.insert(dirtyConfig);
            return NativeEntity.create(entity.id(), cleanConfig.id(), TYPE_V1, cleanConfig.title(), false, cleanConfig);
        } else {
            final String error = String.format(Locale.ENGLISH,
                    "Invalid entity version.  Expected '%s' but found '%s'", EntityV1.class, entity);
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public Optional<NativeEntity<DetectorConfig>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        // The lookup id and the recorded definition id both come from the same descriptor id. The
        // title comes from the descriptor, not from the stored config.
        final Optional<DetectorConfig> optDef = configService.getConfigurationById(nativeEntityDescriptor.id().id());
        final String definitionId = nativeEntityDescriptor.id().id();
        final String title = nativeEntityDescriptor.title();
        final ModelId entityId = nativeEntityDescriptor.contentPackEntityId();

        if (optDef.isPresent()) {
            final NativeEntity<DetectorConfig> entity = NativeEntity.create(
                    entityId,
                    definitionId,
                    nativeEntityDescriptor.type(),
                    title,
                    optDef.get()
            );
            return Optional.of(entity);
        } else {
            // A missing config is logged and reported as empty rather than thrown, so callers see
            // the stale reference only as an absent entity.
            LOG.error("Invalid Anomaly Detector State. Content Pack Entity '{}' has a reference to non-existent Anomaly Detector Definition '{}({})'", entityId, title, definitionId);
            return Optional.empty();
        }
    }

    @Override
    public void delete(DetectorConfig nativeEntity) {
        // Only the anomaly detector service is called here; configService is not touched directly.
        openSearchAnomalyDetectorService.deleteDetector(nativeEntity);
    }

    @Override
    public EntityExcerpt createExcerpt(DetectorConfig nativeEntity) {
        // The excerpt id is the config's own id wrapped as a ModelId, and the type is always
        // TYPE_V1.
        return EntityExcerpt.builder()
                .id(ModelId.of(nativeEntity.id()))
                .title(nativeEntity.title())
                .type(TYPE_V1)
                .build();
    }

    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        // Every stored configuration becomes one excerpt. Collecting into a Set merges excerpts
        // that are equal.
        return configService.getConfigurations().stream()
                .map(this::createExcerpt)
                .collect(Collectors.toSet());
    }
}
